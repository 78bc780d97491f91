/*
 * Stand-in for the rate estimation library librateest_module_wrapper.so, loaded by
 * jp.co.draratro.promobile.streamingsdk.rateest.RateestModule and its older copy
 * jp.co.draratro.promobile.zeroexternal.external.rateest.RateestModule (same entry points).
 *
 * doStartRateEst(RateestConfig, ...) starts one estimation thread and returns RATE_EST_RET_OK (1),
 * or RATE_EST_RET_ERR (-1) when one is running or the destination (mRemoteAddr and
 * mLinkParams[0].mRemoteRtpPort) cannot be resolved. After mWaitOpusStartMs the thread sends UDP
 * probe packets of mRtpPacketSize bytes to the destination at each candidate rate for
 * mChgIntvalMs: the rates of mChkRate, else mMinRate, mMinRate + mStepBps, ... and mMaxRate last
 * (mMaxRate alone when mStepBps is 0). A rate counts as held when at least 90 % of it left the
 * socket; the first rate that is not held ends the run. The estimate (the highest rate held, at least mMinRate) is written to mArcConfFile as
 * "rate_bps=N" (the opus and eXtream stand-ins read it as their initial rate), and
 * rateestCallbackStop(mLink, 1) reports the end; 1 equals the start's return value. doStopRateEst
 * ends a running estimation early, without writing the file, and the thread then reports
 * rateestCallbackStop(mLink, 0).
 */
#include "stub_common.h"

#include <netdb.h>
#include <pthread.h>
#include <sys/socket.h>
#include <unistd.h>

#define RET_OK 1
#define RET_ERR (-1)
#define MAX_STEPS 256

static struct {
    pthread_mutex_t lock;
    pthread_t thread;
    int running;
    volatile int stop, done;
    JavaVM *vm;
    jobject module;
    long long link;
    struct sockaddr_storage addr;
    socklen_t addr_len;
    int rates[MAX_STEPS], steps, step_ms, wait_ms, packet_size, min_rate, max_rate;
    char arc_file[4096];
} est = { .lock = PTHREAD_MUTEX_INITIALIZER };

/* Sleeps until the absolute monotonic time in ms; returns 0 when a stop was requested. */
static int sleep_until(long long t) {
    while (!est.stop) {
        long long left = t - now_ms();
        if (left <= 0) return 1;
        struct timespec ts = {0, (left > 20 ? 20 : left) * 1000000L};
        nanosleep(&ts, NULL);
    }
    return 0;
}

/* Sends at rate bps for the step time; returns the rate that actually left the socket. */
static long long probe(int fd, char *buf, int rate) {
    long long start = now_ms(), end = start + est.step_ms, sent = 0;
    double gap_ms = (double) est.packet_size * 8 * 1000 / rate, next = start;
    while (next < end && sleep_until((long long) next)) {
        if (sendto(fd, buf, est.packet_size, 0, (struct sockaddr *) &est.addr, est.addr_len) > 0) {
            sent += est.packet_size;
        }
        next += gap_ms;
    }
    return est.stop ? 0 : sent * 8 * 1000 / est.step_ms;
}

static void *run(void *unused) {
    JNIEnv *env;
    int estimate = est.min_rate, cause = 1;
    int fd = socket(est.addr.ss_family, SOCK_DGRAM, 0);
    char *buf = calloc(1, est.packet_size);

    if (est.wait_ms > 0) sleep_until(now_ms() + est.wait_ms);
    for (int i = 0; i < est.steps && fd >= 0 && buf != NULL && !est.stop; i++) {
        if (probe(fd, buf, est.rates[i]) * 10 < (long long) est.rates[i] * 9) break;
        if (est.rates[i] > estimate) estimate = est.rates[i];
    }
    if (fd >= 0) close(fd);
    free(buf);

    if (est.stop) {
        cause = 0;
    } else {
        FILE *f = fopen(est.arc_file, "w");
        if (f != NULL) {
            fprintf(f, "rate_bps=%d\nmin_rate_bps=%d\nmax_rate_bps=%d\n", estimate, est.min_rate, est.max_rate);
            fclose(f);
        }
    }
    if ((*est.vm)->AttachCurrentThread(est.vm, (void **) &env, NULL) == JNI_OK) {
        call_void(env, est.module, "rateestCallbackStop", "(JI)V", (jlong) est.link, (jint) cause);
        (*env)->DeleteGlobalRef(env, est.module);
        (*est.vm)->DetachCurrentThread(est.vm);
    }
    est.done = 1;
    return NULL;
}

static jint start(JNIEnv *env, jobject thiz, jobject config) {
    char host[1025], port[16];
    struct addrinfo hints = {0}, *ai = NULL;
    jint ret = RET_ERR;

    pthread_mutex_lock(&est.lock);
    if (est.running && est.done) {
        pthread_join(est.thread, NULL);  /* a run that ended on its own */
        est.running = 0;
    }
    jobject link0 = NULL;
    jobjectArray links = (jobjectArray) get_obj(env, config, "mLinkParams",
            "[Ljp/co/draratro/promobile/streamingsdk/rateest/RateestLinkParam;");
    if (links == NULL) links = (jobjectArray) get_obj(env, config, "mLinkParams",
            "[Ljp/co/draratro/promobile/zeroexternal/external/rateest/RateestLinkParam;");
    if (links != NULL && (*env)->GetArrayLength(env, links) > 0) link0 = (*env)->GetObjectArrayElement(env, links, 0);
    get_str(env, config, "mRemoteAddr", host, sizeof host);
    snprintf(port, sizeof port, "%d", link0 != NULL ? get_int(env, link0, "mRemoteRtpPort") : 0);
    hints.ai_socktype = SOCK_DGRAM;
    if (!est.running && host[0] != '\0' && atoi(port) > 0 && getaddrinfo(host, port, &hints, &ai) == 0) {
        memcpy(&est.addr, ai->ai_addr, ai->ai_addrlen);
        est.addr_len = ai->ai_addrlen;
        freeaddrinfo(ai);

        est.link = get_long(env, config, "mLink");
        est.min_rate = get_int(env, config, "mMinRate");
        est.max_rate = get_int(env, config, "mMaxRate");
        int step = get_int(env, config, "mStepBps");
        est.step_ms = get_int(env, config, "mChgIntvalMs");
        if (est.step_ms <= 0) est.step_ms = 1000;
        est.wait_ms = get_int(env, config, "mWaitOpusStartMs");
        est.packet_size = get_int(env, config, "mRtpPacketSize");
        if (est.packet_size <= 0) est.packet_size = 1200;
        get_str(env, config, "mArcConfFile", est.arc_file, sizeof est.arc_file);

        est.steps = 0;
        jintArray chk = (jintArray) get_obj(env, config, "mChkRate", "[I");
        jsize n = chk != NULL ? (*env)->GetArrayLength(env, chk) : 0;
        if (n > 0) {
            jint *r = (*env)->GetIntArrayElements(env, chk, NULL);
            for (jsize i = 0; i < n && est.steps < MAX_STEPS; i++) if (r[i] > 0) est.rates[est.steps++] = r[i];
            (*env)->ReleaseIntArrayElements(env, chk, r, JNI_ABORT);
        } else {
            /* mMinRate, mMinRate + mStepBps, ... and mMaxRate last (only mMaxRate without a step). */
            for (long long r = est.min_rate; est.steps < MAX_STEPS; r += step) {
                if (step <= 0 || r >= est.max_rate) {
                    if (est.max_rate > 0) est.rates[est.steps++] = est.max_rate;
                    break;
                }
                if (r > 0) est.rates[est.steps++] = (int) r;
            }
        }

        (*env)->GetJavaVM(env, &est.vm);
        est.module = (*env)->NewGlobalRef(env, thiz);
        est.stop = 0;
        est.done = 0;
        if (pthread_create(&est.thread, NULL, run, NULL) == 0) {
            est.running = 1;
            ret = RET_OK;
        } else {
            (*env)->DeleteGlobalRef(env, est.module);
        }
    }
    pthread_mutex_unlock(&est.lock);
    return ret;
}

static jint stop(void) {
    pthread_mutex_lock(&est.lock);
    if (est.running) {
        est.stop = 1;
        pthread_join(est.thread, NULL);
        est.running = 0;
    }
    pthread_mutex_unlock(&est.lock);
    return RET_OK;
}

#define SDK(name) Java_jp_co_draratro_promobile_streamingsdk_rateest_RateestModule_##name
#define ZX(name) Java_jp_co_draratro_promobile_zeroexternal_external_rateest_RateestModule_##name

JNIEXPORT jint JNICALL SDK(doStartRateEst)(JNIEnv *env, jobject thiz, jobject config, jint logLevel, jint testMode) {
    return start(env, thiz, config);
}

JNIEXPORT jint JNICALL SDK(doStopRateEst)(JNIEnv *env, jobject thiz) {
    return stop();
}

JNIEXPORT jstring JNICALL SDK(doGetVersion)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "rateest-standin 1.0.0");
}

JNIEXPORT jint JNICALL ZX(doStartRateEst)(JNIEnv *env, jobject thiz, jobject config, jint tidSrc, jint linkId) {
    return start(env, thiz, config);
}

JNIEXPORT jint JNICALL ZX(doStopRateEst)(JNIEnv *env, jobject thiz) {
    return stop();
}

JNIEXPORT jstring JNICALL ZX(doGetVersion)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "rateest-standin 1.0.0");
}
