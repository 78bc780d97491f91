/*
 * Stand-in for the eXtream transmit engine libextream_module.so, loaded by
 * jp.co.draratro.promobile.streamingsdk.streaming.extream.ExtreamController (static natives,
 * handle = address of one instance; 0 = success, else an eXtream error code: 4 invalid argument,
 * 5 invalid state).
 *
 * extreamInitialize reads the block-style YAML configuration text: the largest init_encode_rate,
 * max_rate and min_rate of the media, arc_conf_path and send_fir_on_started; remote_addr and
 * path_mtu; and for each item of MediumConfig its type, rtp_remote_port and snd_ssrc.
 * extreamSendData sends the coded frame (a direct buffer) over UDP to remote_addr at the medium's
 * RTP port, as RTP packets (a 12-byte header: payload type 96 for video, 97 for audio, a sequence
 * number per medium, the frame's timestamp, snd_ssrc, the marker bit on a frame's last packet) of
 * at most path_mtu less the IP and UDP headers, 1500 when path_mtu is not set. There is no SRTP,
 * FEC, retransmission or rate control. It answers through the listener's callbacks, on the calling
 * thread (medium 0 = audio, 1 = video):
 *  - extreamStart: extreamOnEvent(MEDIA_START = 1) for both media, extreamOnEncoderRate(1, target
 *    rate), and extreamOnEncoderIFrameReq(1) when send_fir_on_started is true;
 *  - extreamStop: extreamOnEvent(MEDIA_STOP = 2) for both media;
 *  - extreamSendData: extreamOnEvent(PKT_SND = 4) on a medium's first packet sent, and about once a
 *    second per medium extreamOnNetworkInfo with the frame rate and bit rate (UDP payload) really
 *    sent and the target rate (nothing is received, retransmitted or lost here);
 *  - extreamSetSendRate: extreamOnEncoderRate(1, rate) when the target rate changes.
 * The target rate is the rate in the ARC conf file (written by the rate estimation stand-in) when
 * there is one, else init_encode_rate, else max_rate, kept within [min_rate, max_rate].
 * The RTP sending is stub_common.h's rtp_sender_t, which opus_module_wrapper shares.
 */
#include "stub_common.h"

#include <ctype.h>

#define FN(name) Java_jp_co_draratro_promobile_streamingsdk_streaming_extream_ExtreamController_##name

#define ERR_INVALID_ARG 4
#define ERR_INVALID_STATE 5

typedef struct {
    jobject listener;
    long long max_rate, min_rate, init_rate, estimate, target, recv_buf_time;
    int send_fir, started;
    int payload_max;
    rtp_sender_t rtp;
} extream_t;

/* Finds each "key:" of the YAML text in turn; copies its scalar value into out. */
static const char *yaml_next(const char *p, const char *key, char *out, size_t n) {
    size_t kl = strlen(key);
    const char *start = p;
    for (; (p = strstr(p, key)) != NULL; p += kl) {
        const char *q = p + kl;
        if (p > start && (isalnum((unsigned char) p[-1]) || p[-1] == '_')) continue;
        if (*q == '"' || *q == '\'') q++;
        if (*q != ':') continue;
        q++;
        while (*q == ' ' || *q == '"' || *q == '\'') q++;
        size_t len = strcspn(q, ",}\r\n\"'");
        snprintf(out, n, "%.*s", (int) (len < n ? len : n - 1), q);
        return q;
    }
    return NULL;
}

static long long yaml_largest(const char *doc, const char *key) {
    char value[64];
    long long largest = 0;
    for (const char *p = doc; (p = yaml_next(p, key, value, sizeof value)) != NULL;) {
        if (atoll(value) > largest) largest = atoll(value);
    }
    return largest;
}

/* Copies item n (from 0) of the block-style list under "MediumConfig:" into out; 0 when there is none. */
static int medium_item(const char *doc, int n, char *out, size_t size) {
    const char *line = strstr(doc, "MediumConfig:"), *start = NULL;
    int dash = -1, index = -1;
    for (line = line != NULL ? strchr(line, '\n') : NULL; line != NULL && *++line != '\0'; line = strchr(line, '\n')) {
        int indent = (int) strspn(line, " ");
        if (line[indent] == '-' && (dash < 0 || indent == dash)) {
            dash = indent;
            if (++index == n + 1) break;
            if (index == n) start = line + indent + 1;
        } else if (dash < 0 || indent <= dash) {
            break;
        }
    }
    if (start == NULL) return 0;
    size_t len = (line != NULL ? (size_t) (line - start) : strlen(start));
    snprintf(out, size, "%.*s", (int) (len < size ? len : size - 1), start);
    return 1;
}

static void retarget(JNIEnv *env, extream_t *x) {
    long long target = x->estimate > 0 ? x->estimate : x->init_rate > 0 ? x->init_rate : x->max_rate;
    if (x->max_rate > 0 && target > x->max_rate) target = x->max_rate;
    if (target < x->min_rate) target = x->min_rate;
    if (target != x->target) {
        x->target = target;
        if (x->started && target > 0) call_void(env, x->listener, "extreamOnEncoderRate", "(II)V", 1, (jint) target);
    }
}

JNIEXPORT jstring JNICALL FN(extreamGetVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "extream-standin 1.0.0");
}

JNIEXPORT jlong JNICALL FN(extreamCreateInstance)(JNIEnv *env, jclass cls) {
    extream_t *x = calloc(1, sizeof(extream_t));
    if (x != NULL) x->rtp.sock = -1;
    return (jlong) (intptr_t) x;
}

JNIEXPORT void JNICALL FN(extreamDeleteInstance)(JNIEnv *env, jclass cls, jlong handle) {
    extream_t *x = (extream_t *) (intptr_t) handle;
    if (x != NULL) rtp_close(&x->rtp);
    free(x);
}

JNIEXPORT jint JNICALL FN(extreamInitialize)(JNIEnv *env, jclass cls, jlong handle, jstring configStr, jobject listener) {
    extream_t *x = (extream_t *) (intptr_t) handle;
    char value[4096];
    if (configStr == NULL) return ERR_INVALID_ARG;
    const char *doc = (*env)->GetStringUTFChars(env, configStr, NULL);
    if (doc == NULL) return ERR_INVALID_ARG;
    x->max_rate = yaml_largest(doc, "max_rate");
    x->min_rate = yaml_largest(doc, "min_rate");
    x->init_rate = yaml_largest(doc, "init_encode_rate");
    x->recv_buf_time = yaml_largest(doc, "recv_buf_time");
    x->send_fir = yaml_next(doc, "send_fir_on_started", value, sizeof value) != NULL && strcmp(value, "true") == 0;
    x->estimate = yaml_next(doc, "arc_conf_path", value, sizeof value) != NULL ? read_arc_rate(value) : 0;
    long long mtu = yaml_largest(doc, "path_mtu");
    x->payload_max = (int) ((mtu > 40 && mtu <= 65535 ? mtu : 1500) - 28);
    char address[256] = "", item[8192];
    long long port[2] = {0, 0};
    yaml_next(doc, "remote_addr", address, sizeof address);
    for (int i = 0; medium_item(doc, i, item, sizeof item); i++) {
        int m = yaml_next(item, "type", value, sizeof value) != NULL && strcmp(value, "Video") == 0 ? 1 : 0;
        port[m] = yaml_next(item, "rtp_remote_port", value, sizeof value) != NULL ? atoll(value) : 0;
        x->rtp.ssrc[m] = yaml_next(item, "snd_ssrc", value, sizeof value) != NULL ? (unsigned int) atoll(value) : 0;
    }
    rtp_open(&x->rtp, address, port);
    (*env)->ReleaseStringUTFChars(env, configStr, doc);
    x->listener = listener != NULL ? (*env)->NewGlobalRef(env, listener) : NULL;
    retarget(env, x);
    return 0;
}

JNIEXPORT void JNICALL FN(extreamUninitialize)(JNIEnv *env, jclass cls, jlong handle) {
    extream_t *x = (extream_t *) (intptr_t) handle;
    if (x->listener != NULL) (*env)->DeleteGlobalRef(env, x->listener);
    x->listener = NULL;
    x->started = 0;
    rtp_close(&x->rtp);
}

JNIEXPORT jint JNICALL FN(extreamStart)(JNIEnv *env, jclass cls, jlong handle) {
    extream_t *x = (extream_t *) (intptr_t) handle;
    if (x->started) return ERR_INVALID_STATE;
    x->started = 1;
    rtp_restart(&x->rtp);
    for (int m = 0; m < 2; m++) call_void(env, x->listener, "extreamOnEvent", "(II)V", m, 1);
    if (x->target > 0) call_void(env, x->listener, "extreamOnEncoderRate", "(II)V", 1, (jint) x->target);
    if (x->send_fir) call_void(env, x->listener, "extreamOnEncoderIFrameReq", "(I)V", 1);
    return 0;
}

JNIEXPORT jint JNICALL FN(extreamStop)(JNIEnv *env, jclass cls, jlong handle) {
    extream_t *x = (extream_t *) (intptr_t) handle;
    if (!x->started) return ERR_INVALID_STATE;
    x->started = 0;
    for (int m = 0; m < 2; m++) call_void(env, x->listener, "extreamOnEvent", "(II)V", m, 2);
    return 0;
}

JNIEXPORT jint JNICALL FN(extreamSendData)(JNIEnv *env, jclass cls, jlong handle, jobject data, jint size,
                                           jlong timestamp, jint type) {
    extream_t *x = (extream_t *) (intptr_t) handle;
    int m = type == 1 ? 1 : 0;
    const unsigned char *frame = data != NULL ? (*env)->GetDirectBufferAddress(env, data) : NULL;
    if (frame == NULL || size < 0 || size > (*env)->GetDirectBufferCapacity(env, data)) return ERR_INVALID_ARG;
    if (!x->started) return ERR_INVALID_STATE;
    double fps;
    long long bps;
    if (rtp_send_frame(&x->rtp, m, m == 1 ? 96 : 97, frame, size, timestamp, x->payload_max)) {
        call_void(env, x->listener, "extreamOnEvent", "(II)V", m, 4);
    }
    if (rtp_rates(&x->rtp, m, &fps, &bps)) {
        call_void(env, x->listener, "extreamOnNetworkInfo", "(IDIIIIIIDD)V", m, (jdouble) fps,
                  (jint) (m == 1 ? x->target : 0), 0, (jint) bps, 0, 0, 0, (jdouble) 0.0, (jdouble) 0.0);
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(extreamSetRecvBufferTime)(JNIEnv *env, jclass cls, jlong handle, jlong time) {
    extream_t *x = (extream_t *) (intptr_t) handle;
    if (time < 0) return ERR_INVALID_ARG;
    x->recv_buf_time = time;
    return 0;
}

JNIEXPORT jint JNICALL FN(extreamSetSendRate)(JNIEnv *env, jclass cls, jlong handle, jlong maxRate, jlong minRate) {
    extream_t *x = (extream_t *) (intptr_t) handle;
    if (maxRate <= 0 || minRate < 0) return ERR_INVALID_ARG;
    x->max_rate = maxRate;
    x->min_rate = minRate;
    retarget(env, x);
    return 0;
}
