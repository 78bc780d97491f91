/*
 * Stand-in for the opus transmit engine libopus_module_wrapper.so, loaded by
 * jp.co.draratro.promobile.streamingsdk.streaming.opus.OpusController (static natives, handle =
 * address of one instance; 1 = success for the int calls).
 *
 * opusSetDefaultConf takes from the OpusConfig rmt_addr_str, video_port and audio_port,
 * video_snd_ssrc and audio_snd_ssrc, rtp_pktsize (which opusChangeRtpPacketSize changes later),
 * max_rate, min_rate, r_buftime and the ARC conf file. opusSendCodedData sends the coded frame (a
 * direct buffer) over UDP to rmt_addr_str at the medium's port, as RTP packets of at most
 * rtp_pktsize bytes (stub_common.h's rtp_sender_t, shared with extream_module: payload type 96 for
 * video, 97 for audio, the medium's SSRC). opusSetSrtpKey only takes the key: there is no SRTP, FEC,
 * retransmission or rate control. It answers through the listener's callbacks, on the calling
 * thread (media 0 = video, 1 = audio):
 *  - opusStart: opusOnMediaStatusCallback(MEDIA_START) for both media, then
 *    opusOnChangeBitrateCallback(target rate, 0) and opusOnSendIFrameCallback();
 *  - opusStop: opusOnMediaStatusCallback(MEDIA_STOP) for both media;
 *  - opusSendCodedData: opusOnMediaStatusCallback(PKT_SND) on a medium's first packet sent, and
 *    about once a second per medium opusOnSendInfoCallback with the bit rate (UDP payload) really
 *    sent (param0), the target rate (param3) and the frame rate really sent (param7); nothing is
 *    received, retransmitted or lost here;
 *  - opusChangeMaxRate: opusOnChangeBitrateCallback when the target rate changes.
 * The target rate is the rate in the ARC conf file (data_path/arc_conf_file, written by the rate
 * estimation stand-in) when there is one, else max_rate, kept within [min_rate, max_rate].
 * opusConvertQosParamToOpusConf takes fec-mfrm-num, reorder-num, reorder-tout-ms and
 * shp:refresh_del from the QoS string into the config.
 */
#include "stub_common.h"

#define FN(name) Java_jp_co_draratro_promobile_streamingsdk_streaming_opus_OpusController_##name

#define MEDIA_START 117440514
#define MEDIA_STOP 117440516
#define PKT_SND 117444608

typedef struct {
    jobject listener;
    int max_rate, min_rate, estimate, target, r_buftime, key_len, started;
    long long rtp_pktsize;
    rtp_sender_t rtp;
} opus_t;

static void retarget(JNIEnv *env, opus_t *o) {
    int target = o->estimate > 0 ? o->estimate : o->max_rate;
    if (target > o->max_rate) target = o->max_rate;
    if (target < o->min_rate) target = o->min_rate;
    if (target != o->target) {
        o->target = target;
        if (o->started) call_void(env, o->listener, "opusOnChangeBitrateCallback", "(II)V", target, 0);
    }
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    if (id == NULL) (*env)->ExceptionClear(env);
    else (*env)->SetIntField(env, obj, id, value);
}

JNIEXPORT jlong JNICALL FN(opusCreateInstance)(JNIEnv *env, jclass cls) {
    opus_t *o = calloc(1, sizeof(opus_t));
    if (o != NULL) o->rtp.sock = -1;
    return (jlong) (intptr_t) o;
}

JNIEXPORT void JNICALL FN(opusDeleteInstance)(JNIEnv *env, jclass cls, jlong handle) {
    opus_t *o = (opus_t *) (intptr_t) handle;
    if (o != NULL) rtp_close(&o->rtp);
    free(o);
}

JNIEXPORT jint JNICALL FN(opusInitialize)(JNIEnv *env, jclass cls, jlong handle, jobject listener) {
    opus_t *o = (opus_t *) (intptr_t) handle;
    o->listener = listener != NULL ? (*env)->NewGlobalRef(env, listener) : NULL;
    return 1;
}

JNIEXPORT void JNICALL FN(opusFinalize)(JNIEnv *env, jclass cls, jlong handle) {
    opus_t *o = (opus_t *) (intptr_t) handle;
    if (o->listener != NULL) (*env)->DeleteGlobalRef(env, o->listener);
    o->listener = NULL;
    rtp_close(&o->rtp);
}

JNIEXPORT jint JNICALL FN(opusSetDefaultConf)(JNIEnv *env, jclass cls, jlong handle, jobject conf, jboolean use) {
    opus_t *o = (opus_t *) (intptr_t) handle;
    char dir[2048], file[1024], path[3100], address[256];
    if (conf == NULL) return -1;
    o->max_rate = get_int(env, conf, "max_rate");
    o->min_rate = get_int(env, conf, "min_rate");
    o->r_buftime = get_int(env, conf, "r_buftime");
    o->rtp_pktsize = get_long(env, conf, "rtp_pktsize");
    o->rtp.ssrc[0] = (unsigned int) get_long(env, conf, "video_snd_ssrc");
    o->rtp.ssrc[1] = (unsigned int) get_long(env, conf, "audio_snd_ssrc");
    long long port[2] = {get_int(env, conf, "video_port"), get_int(env, conf, "audio_port")};
    get_str(env, conf, "rmt_addr_str", address, sizeof address);
    rtp_open(&o->rtp, address, port);
    get_str(env, conf, "data_path", dir, sizeof dir);
    get_str(env, conf, "arc_conf_file", file, sizeof file);
    snprintf(path, sizeof path, "%s%s%s", dir, dir[0] != '\0' ? "/" : "", file);
    o->estimate = (int) read_arc_rate(file[0] != '\0' ? path : NULL);
    retarget(env, o);
    return 1;
}

JNIEXPORT jboolean JNICALL FN(opusConvertQosParamToOpusConf)(JNIEnv *env, jclass cls, jlong handle, jstring qos, jobject conf) {
    static const char *keys[][2] = {
        {"fec-mfrm-num", "fix_mfrm_num"}, {"reorder-num", "reorder_num"}, {"reorder-tout-ms", "reorder_timeout_ms"}};
    char text[2048];
    if (conf == NULL) return JNI_FALSE;
    jstr_copy(env, qos, text, sizeof text);
    for (char *save = NULL, *item = strtok_r(text, ",", &save); item != NULL; item = strtok_r(NULL, ",", &save)) {
        while (*item == ' ') item++;
        char *value = strchr(item, ':');
        if (value == NULL) continue;
        *value++ = '\0';
        for (size_t i = 0; i < sizeof keys / sizeof keys[0]; i++) {
            if (strcmp(item, keys[i][0]) == 0) set_int(env, conf, keys[i][1], atoi(value));
        }
        if (strcmp(item, "shp") == 0) set_int(env, conf, "bl_shp_refresh_del_mode", strncmp(value, "refresh_del", 11) == 0);
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(opusStart)(JNIEnv *env, jclass cls, jlong handle) {
    opus_t *o = (opus_t *) (intptr_t) handle;
    if (o->started) return -1;
    o->started = 1;
    rtp_restart(&o->rtp);
    for (int m = 0; m < 2; m++) call_void(env, o->listener, "opusOnMediaStatusCallback", "(II)V", MEDIA_START, m);
    call_void(env, o->listener, "opusOnChangeBitrateCallback", "(II)V", o->target, 0);
    call_void(env, o->listener, "opusOnSendIFrameCallback", "()V");
    return 1;
}

JNIEXPORT jint JNICALL FN(opusStop)(JNIEnv *env, jclass cls, jlong handle) {
    opus_t *o = (opus_t *) (intptr_t) handle;
    if (!o->started) return -1;
    o->started = 0;
    for (int m = 0; m < 2; m++) call_void(env, o->listener, "opusOnMediaStatusCallback", "(II)V", MEDIA_STOP, m);
    return 1;
}

JNIEXPORT jint JNICALL FN(opusSendCodedData)(JNIEnv *env, jclass cls, jlong handle, jobject buffer, jint size,
                                             jlong baseTime, jint media) {
    opus_t *o = (opus_t *) (intptr_t) handle;
    int m = media == 0 ? 0 : 1;
    const unsigned char *frame = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (!o->started || frame == NULL || size < 0 || size > (*env)->GetDirectBufferCapacity(env, buffer)) return -1;
    double fps;
    long long bps;
    if (rtp_send_frame(&o->rtp, m, m == 0 ? 96 : 97, frame, size, baseTime, (int) o->rtp_pktsize)) {
        call_void(env, o->listener, "opusOnMediaStatusCallback", "(II)V", PKT_SND, m);
    }
    if (rtp_rates(&o->rtp, m, &fps, &bps)) {
        call_void(env, o->listener, "opusOnSendInfoCallback", "(IIIIIFFFI)V", (jint) bps, 0, 0,
                  m == 0 ? o->target : 0, 0, (jdouble) 0.0f, (jdouble) 0.0f, (jdouble) fps, m);
    }
    return 1;
}

JNIEXPORT jstring JNICALL FN(opusGetOpusVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "opus-standin 1.0.0");
}

JNIEXPORT jboolean JNICALL FN(opusChangeMaxRate)(JNIEnv *env, jclass cls, jlong handle, jint maxRate) {
    opus_t *o = (opus_t *) (intptr_t) handle;
    if (maxRate <= 0) return JNI_FALSE;
    o->max_rate = maxRate;
    retarget(env, o);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(opusChangeRBuffTime)(JNIEnv *env, jclass cls, jlong handle, jint buffTime) {
    opus_t *o = (opus_t *) (intptr_t) handle;
    if (buffTime < 0) return JNI_FALSE;
    o->r_buftime = buffTime;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(opusSetSrtpKey)(JNIEnv *env, jclass cls, jlong handle, jbyteArray key) {
    opus_t *o = (opus_t *) (intptr_t) handle;
    if (key == NULL) return JNI_FALSE;
    o->key_len = (*env)->GetArrayLength(env, key);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(opusChangeRtpPacketSize)(JNIEnv *env, jclass cls, jlong handle, jint rtpPacketSize) {
    opus_t *o = (opus_t *) (intptr_t) handle;
    if (rtpPacketSize <= 0) return JNI_FALSE;
    o->rtp_pktsize = rtpPacketSize;
    return JNI_TRUE;
}
