/*
 * Stand-in for the metadata/timecode channel library libmeta_module_wrapper.so, loaded by
 * jp.co.draratro.promobile.zeroexternal.external.opus.OpusModuleWrapper (no callbacks).
 *
 * doStart(dest, port, ssrc, ...) opens a UDP socket to dest:port and returns 1 (-1 when dest cannot
 * be resolved); doStop closes it (1, or -1 when not started). Each doSendMetadata /
 * doSendMetadataGps sends one datagram to it: a 12-byte RTP header (version 2, payload type 127,
 * sequence number, 90 kHz timestamp from timestampMs, the ssrc) and a text payload
 * "ts=<ms>;event=<id>[;lat=..;lng=..;alt=..][;tc=hh:mm:ss:ff[;drop]]" with the start timecode set by
 * doSetStartTc. It returns true when the datagram was sent. The key of doSetSrtpKey is kept but the
 * stand-in sends without SRTP; the last two doStart arguments are accepted and not used.
 */
#include "stub_common.h"

#include <netdb.h>
#include <pthread.h>
#include <sys/socket.h>
#include <unistd.h>

#define FN(name) Java_jp_co_draratro_promobile_zeroexternal_external_opus_OpusModuleWrapper_##name

static struct {
    pthread_mutex_t lock;
    int fd;
    struct sockaddr_storage addr;
    socklen_t addr_len;
    uint32_t ssrc;
    uint16_t seq;
    int has_tc, hh, mm, ss, ff, drop;
    int key_len;
} meta = { .lock = PTHREAD_MUTEX_INITIALIZER, .fd = -1 };

static jboolean send_meta(jlong timestampMs, const char *payload) {
    unsigned char packet[512];
    uint32_t ts = (uint32_t) (timestampMs * 90);
    size_t len = strlen(payload);
    jboolean sent = JNI_FALSE;

    pthread_mutex_lock(&meta.lock);
    if (meta.fd >= 0) {
        uint16_t seq = meta.seq++;
        unsigned char header[12] = {0x80, 127, seq >> 8, seq & 0xff, ts >> 24, ts >> 16, ts >> 8, ts,
                                    meta.ssrc >> 24, meta.ssrc >> 16, meta.ssrc >> 8, meta.ssrc};
        memcpy(packet, header, sizeof header);
        if (len > sizeof packet - sizeof header) len = sizeof packet - sizeof header;
        memcpy(packet + sizeof header, payload, len);
        sent = sendto(meta.fd, packet, sizeof header + len, 0, (struct sockaddr *) &meta.addr, meta.addr_len) >= 0;
    }
    pthread_mutex_unlock(&meta.lock);
    return sent;
}

/* Appends the start timecode, when one was set, to the payload text. */
static void append_tc(char *text, size_t n) {
    size_t used = strlen(text);
    if (meta.has_tc) {
        snprintf(text + used, n - used, ";tc=%02d:%02d:%02d:%02d%s", meta.hh, meta.mm, meta.ss, meta.ff,
                 meta.drop ? ";drop" : "");
    }
}

JNIEXPORT jint JNICALL FN(doStart)(JNIEnv *env, jobject thiz, jstring dest, jint port, jlong ssrc,
                                   jlong nWindowMaxSize, jlong nWindowOffset) {
    char host[1025], service[16];
    struct addrinfo hints = {0}, *ai = NULL;
    jint ret = -1;

    jstr_copy(env, dest, host, sizeof host);
    snprintf(service, sizeof service, "%d", port);
    hints.ai_socktype = SOCK_DGRAM;
    pthread_mutex_lock(&meta.lock);
    if (meta.fd >= 0) close(meta.fd);
    meta.fd = -1;
    if (host[0] != '\0' && getaddrinfo(host, service, &hints, &ai) == 0) {
        int fd = socket(ai->ai_family, SOCK_DGRAM, 0);
        if (fd >= 0) {
            meta.fd = fd;
            memcpy(&meta.addr, ai->ai_addr, ai->ai_addrlen);
            meta.addr_len = ai->ai_addrlen;
            meta.ssrc = (uint32_t) ssrc;
            meta.seq = 0;
            ret = 1;
        }
        freeaddrinfo(ai);
    }
    pthread_mutex_unlock(&meta.lock);
    return ret;
}

JNIEXPORT jint JNICALL FN(doStop)(JNIEnv *env, jobject thiz) {
    jint ret = -1;
    pthread_mutex_lock(&meta.lock);
    if (meta.fd >= 0) {
        close(meta.fd);
        meta.fd = -1;
        ret = 1;
    }
    pthread_mutex_unlock(&meta.lock);
    return ret;
}

JNIEXPORT jboolean JNICALL FN(doSendMetadata)(JNIEnv *env, jobject thiz, jlong timestampMs, jint eventTypeId) {
    char text[256];
    snprintf(text, sizeof text, "ts=%lld;event=%d", (long long) timestampMs, eventTypeId);
    append_tc(text, sizeof text);
    return send_meta(timestampMs, text);
}

JNIEXPORT jboolean JNICALL FN(doSendMetadataGps)(JNIEnv *env, jobject thiz, jlong timestampMs, jint eventTypId,
                                                 jdouble lat, jdouble lng, jdouble alt) {
    char text[256];
    snprintf(text, sizeof text, "ts=%lld;event=%d;lat=%.7f;lng=%.7f;alt=%.3f", (long long) timestampMs, eventTypId,
             lat, lng, alt);
    append_tc(text, sizeof text);
    return send_meta(timestampMs, text);
}

JNIEXPORT jboolean JNICALL FN(doSetStartTc)(JNIEnv *env, jobject thiz, jdouble tc, jint hh, jint mm, jint ss, jint ff,
                                            jboolean type) {
    pthread_mutex_lock(&meta.lock);
    meta.has_tc = 1;
    meta.hh = hh;
    meta.mm = mm;
    meta.ss = ss;
    meta.ff = ff;
    meta.drop = type;
    pthread_mutex_unlock(&meta.lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(doSetSrtpKey)(JNIEnv *env, jobject thiz, jbyteArray key) {
    if (key == NULL) return JNI_FALSE;
    meta.key_len = (*env)->GetArrayLength(env, key);
    return JNI_TRUE;
}
