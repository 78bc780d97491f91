/*
 * Shared helpers for the native stand-ins in this folder (each lib<module>.so is built from its own
 * <module>.c, which includes this header): reading fields of the Java config objects by name,
 * calling Java callbacks by name, time, the rate line of an ARC conf file, and the RTP sender over
 * UDP that the transmitter stand-ins (extream_module, opus_module_wrapper) send coded frames with.
 */
#ifndef STUB_COMMON_H
#define STUB_COMMON_H

#include <jni.h>
#include <netdb.h>
#include <netinet/in.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define STUB_UNUSED __attribute__((unused))

static STUB_UNUSED long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static STUB_UNUSED jint get_int(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    if (id == NULL) { (*env)->ExceptionClear(env); return 0; }
    return (*env)->GetIntField(env, obj, id);
}

static STUB_UNUSED jlong get_long(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J");
    if (id == NULL) { (*env)->ExceptionClear(env); return 0; }
    return (*env)->GetLongField(env, obj, id);
}

static STUB_UNUSED jboolean get_bool(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Z");
    if (id == NULL) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    return (*env)->GetBooleanField(env, obj, id);
}

static STUB_UNUSED jobject get_obj(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (id == NULL) { (*env)->ExceptionClear(env); return NULL; }
    return (*env)->GetObjectField(env, obj, id);
}

/* Copies a java.lang.String into out (always terminated); a null string gives "". */
static STUB_UNUSED void jstr_copy(JNIEnv *env, jstring s, char *out, size_t n) {
    out[0] = '\0';
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static STUB_UNUSED void get_str(JNIEnv *env, jobject obj, const char *name, char *out, size_t n) {
    jstr_copy(env, (jstring) get_obj(env, obj, name, "Ljava/lang/String;"), out, n);
}

/* Calls a void Java method by name and signature; an exception it throws is described and cleared. */
static STUB_UNUSED void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (obj == NULL) return;
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (id == NULL) { (*env)->ExceptionClear(env); return; }
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, id, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

/* The rate, in bps, in an ARC conf file written by the rate estimation stand-in ("rate_bps=N"), else 0. */
static STUB_UNUSED long long read_arc_rate(const char *path) {
    long long rate = 0;
    char line[128];
    FILE *f = (path != NULL && path[0] != '\0') ? fopen(path, "r") : NULL;
    if (f == NULL) return 0;
    while (fgets(line, sizeof line, f) != NULL) {
        if (strncmp(line, "rate_bps=", 9) == 0) rate = atoll(line + 9);
    }
    fclose(f);
    return rate;
}

/*
 * An RTP sender over UDP: one socket and, per medium (index 0 or 1), the remote address and port,
 * the SSRC, the next sequence number, and what was sent since the medium's rate window opened.
 */
typedef struct {
    int sock;
    struct sockaddr_storage remote[2];
    socklen_t remote_len[2];
    unsigned int ssrc[2];
    unsigned short seq[2];
    int frames[2], first_sent[2];
    long long bytes[2], window_start[2];
} rtp_sender_t;

/* Opens the socket to address (sock stays -1 when it does not resolve); a medium whose port is in
 * 1..65535 is sent to that port. */
static STUB_UNUSED void rtp_open(rtp_sender_t *r, const char *address, const long long port[2]) {
    struct addrinfo hints = {.ai_socktype = SOCK_DGRAM}, *ai = NULL;
    if (r->sock >= 0) close(r->sock);
    r->sock = -1;
    if (address == NULL || address[0] == '\0' || getaddrinfo(address, NULL, &hints, &ai) != 0) return;
    for (int m = 0; m < 2; m++) {
        if (port[m] <= 0 || port[m] > 65535) continue;
        memcpy(&r->remote[m], ai->ai_addr, ai->ai_addrlen);
        r->remote_len[m] = ai->ai_addrlen;
        if (ai->ai_family == AF_INET6) ((struct sockaddr_in6 *) &r->remote[m])->sin6_port = htons((unsigned short) port[m]);
        else ((struct sockaddr_in *) &r->remote[m])->sin_port = htons((unsigned short) port[m]);
    }
    r->sock = socket(ai->ai_family, SOCK_DGRAM, 0);
    freeaddrinfo(ai);
}

static STUB_UNUSED void rtp_close(rtp_sender_t *r) {
    if (r->sock >= 0) close(r->sock);
    r->sock = -1;
}

/* Opens the rate windows of both media (at a stream's start). */
static STUB_UNUSED void rtp_restart(rtp_sender_t *r) {
    for (int m = 0; m < 2; m++) {
        r->frames[m] = r->first_sent[m] = 0;
        r->bytes[m] = 0;
        r->window_start[m] = now_ms();
    }
}

/*
 * Sends one frame to medium m as RTP packets of at most packet_max bytes (a 12-byte header: the
 * payload type, the medium's sequence number, the frame's timestamp, its SSRC, the marker bit on
 * the frame's last packet) and counts what was sent. Returns 1 when that was the medium's first
 * packet since rtp_restart, else 0.
 */
static STUB_UNUSED int rtp_send_frame(rtp_sender_t *r, int m, int payload_type, const unsigned char *data, int size,
                                      long long timestamp, int packet_max) {
    unsigned char packet[65536];
    long long sent = 0;
    int chunk = (packet_max < 65507 ? packet_max : 65507) - 12, off = 0;
    if (r->sock < 0 || r->remote_len[m] == 0 || chunk <= 0) return 0;
    do {
        int len = size - off < chunk ? size - off : chunk;
        int last = off + len >= size;
        packet[0] = 0x80;
        packet[1] = (unsigned char) ((last ? 0x80 : 0) | payload_type);
        packet[2] = (unsigned char) (r->seq[m] >> 8);
        packet[3] = (unsigned char) r->seq[m];
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (unsigned char) ((unsigned long long) timestamp >> (24 - 8 * i));
            packet[8 + i] = (unsigned char) (r->ssrc[m] >> (24 - 8 * i));
        }
        memcpy(packet + 12, data + off, (size_t) len);
        r->seq[m]++;
        ssize_t n = sendto(r->sock, packet, (size_t) len + 12, 0, (struct sockaddr *) &r->remote[m], r->remote_len[m]);
        if (n > 0) sent += n;
        off += len;
    } while (off < size);
    if (sent == 0) return 0;
    r->frames[m]++;
    r->bytes[m] += sent;
    if (r->first_sent[m]) return 0;
    r->first_sent[m] = 1;
    return 1;
}

/* Once a second per medium: gives the frame rate and bit rate (UDP payload) really sent since the
 * window opened, opens the next window and returns 1; else returns 0. */
static STUB_UNUSED int rtp_rates(rtp_sender_t *r, int m, double *fps, long long *bps) {
    long long elapsed = now_ms() - r->window_start[m];
    if (elapsed < 1000) return 0;
    *fps = r->frames[m] * 1000.0 / elapsed;
    *bps = r->bytes[m] * 8 * 1000 / elapsed;
    r->frames[m] = 0;
    r->bytes[m] = 0;
    r->window_start[m] = now_ms();
    return 1;
}

#endif
