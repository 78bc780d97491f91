/*
 * Shared helpers for the native stand-ins in this folder (each lib<module>.so is built from its own
 * <module>.c, which includes this header): reading fields of the Java config objects by name,
 * calling Java callbacks by name, time, and the rate line of an ARC conf file.
 */
#ifndef STUB_COMMON_H
#define STUB_COMMON_H

#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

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

#endif
