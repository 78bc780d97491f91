/*
 * Stand-in for the path-MTU checker library libpmtuc_jni.so, loaded by
 * jp.co.draratro.promobile.streamingsdk.streaming.mtu.PMtuChecker.
 *
 * Execute(PMtuConfig) probes the path to mHost:mPort with the kernel's path-MTU discovery: a UDP
 * socket with "don't fragment" set sends probes of the largest UDP payload in
 * [mSearchRangeMin, mSearchRangeMax] that the route takes, waits mSendIntervalMs for a
 * "fragmentation needed" answer to lower the path MTU, and repeats (at most mPhase0TryCount times,
 * within mMaxEvalMsec) until a probe size holds. It returns a PMtuResult: result 0 with the path MTU
 * and UDP payload, -1 when the host cannot be reached or no size in the range fits, 1 when Stop()
 * ended the run.
 */
#include "stub_common.h"

#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <unistd.h>

#define RESULT_CLASS "jp/co/draratro/promobile/streamingsdk/streaming/mtu/PMtuResult"
#define FN(name) Java_jp_co_draratro_promobile_streamingsdk_streaming_mtu_PMtuChecker_##name

static volatile int stop_requested;

/* The route's current path MTU as the kernel knows it, or -1. */
static int path_mtu(int fd, int family) {
    int mtu = -1;
    socklen_t len = sizeof mtu;
    if (family == AF_INET6 ? getsockopt(fd, IPPROTO_IPV6, IPV6_MTU, &mtu, &len)
                           : getsockopt(fd, IPPROTO_IP, IP_MTU, &mtu, &len)) return -1;
    return mtu;
}

/* Waits up to ms in short slices; returns 0 when Stop() was called meanwhile. */
static int wait_ms(int ms) {
    for (int waited = 0; waited < ms; waited += 20) {
        if (stop_requested) return 0;
        struct timespec ts = {0, 20 * 1000000L};
        nanosleep(&ts, NULL);
    }
    return !stop_requested;
}

static jobject make_result(JNIEnv *env, int result, int mtu, int payload) {
    jclass cls = (*env)->FindClass(env, RESULT_CLASS);
    if (cls == NULL) return NULL;
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (obj == NULL) return NULL;
    call_void(env, obj, "setResult", "(I)V", result);
    call_void(env, obj, "setMtu", "(I)V", mtu);
    call_void(env, obj, "setUdpPayload", "(I)V", payload);
    return obj;
}

JNIEXPORT jobject JNICALL FN(Execute)(JNIEnv *env, jobject thiz, jobject config) {
    char host[1025], port[16];
    struct addrinfo hints = {0}, *ai = NULL;
    int result = -1, mtu = -1, payload = -1;

    stop_requested = 0;
    get_str(env, config, "mHost", host, sizeof host);
    snprintf(port, sizeof port, "%d", get_int(env, config, "mPort"));
    int min = get_int(env, config, "mSearchRangeMin"), max = get_int(env, config, "mSearchRangeMax");
    int interval = get_int(env, config, "mSendIntervalMs"), tries = get_int(env, config, "mPhase0TryCount");
    int max_eval = get_int(env, config, "mMaxEvalMsec");
    long long deadline = now_ms() + (max_eval > 0 ? max_eval : 40000);

    hints.ai_socktype = SOCK_DGRAM;
    if (host[0] == '\0' || getaddrinfo(host, port, &hints, &ai) != 0) return make_result(env, -1, -1, -1);
    int family = ai->ai_family;
    int header = (family == AF_INET6) ? 48 : 28;
    int fd = socket(family, SOCK_DGRAM, 0);
    int on = (family == AF_INET6) ? IPV6_PMTUDISC_DO : IP_PMTUDISC_DO;
    if (fd >= 0 && (family == AF_INET6 ? setsockopt(fd, IPPROTO_IPV6, IPV6_MTU_DISCOVER, &on, sizeof on)
                                       : setsockopt(fd, IPPROTO_IP, IP_MTU_DISCOVER, &on, sizeof on)) == 0
        && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
        char *buf = calloc(1, max > 0 ? max : 1);
        int size = max;
        if (tries <= 0) tries = 1;
        for (int i = 0; i < tries && buf != NULL; i++) {
            int known = path_mtu(fd, family);
            if (known > 0 && known - header < size) size = known - header;
            if (size < min || size <= 0) break;
            /* A refused earlier probe is reported on the next send; that send is then repeated. */
            int sent = send(fd, buf, size, 0);
            if (sent < 0 && errno == ECONNREFUSED) sent = send(fd, buf, size, 0);
            if (sent < 0 && errno == EMSGSIZE) { size--; i--; continue; }
            if (!wait_ms(interval > 0 ? interval : 1000)) { result = 1; break; }
            /* The probe size holds when no smaller path MTU was learnt while waiting. */
            known = path_mtu(fd, family);
            if (known > 0 && known - header < size) size = known - header;
            else i = tries;
            if ((i >= tries - 1 || now_ms() >= deadline) && size >= min) {
                result = 0;
                payload = size;
                mtu = size + header;
                break;
            }
        }
        free(buf);
    }
    if (fd >= 0) close(fd);
    freeaddrinfo(ai);
    return make_result(env, result, mtu, payload);
}

JNIEXPORT void JNICALL FN(Stop)(JNIEnv *env, jobject thiz) {
    stop_requested = 1;
}

JNIEXPORT jstring JNICALL FN(getModuleVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "pmtuc-standin 1.0.0");
}
