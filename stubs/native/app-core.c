/*
 * Stand-in for the native library "app-core" that com.telsara.app.security.NativeUtils loads.
 * The real library can't be had; this one implements its four functions for the stand-in config
 * server in stubs/server:
 * - nativeBuildConfigPayload: the request payload, Base64 of a small JSON object naming the
 *   language and the premium code;
 * - nativeDecryptConfigResponse: Base64-decodes the "d" field that the stand-in server sends
 *   (it decodes nothing else);
 * - nativeGenerateSessionToken: Base64 of "code|ip|time", the time in seconds;
 * - nativeGetStableDeviceId: a 64-bit FNV-1a hash of "deviceId:packageName" as XXXX-XXXX-XXXX-XXXX.
 * Built by build/android-build.py with the machine's gcc; surefire puts it on java.library.path.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static const char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *base64_encode(const unsigned char *in, size_t len) {
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    size_t o = 0;
    for (size_t i = 0; i < len; i += 3) {
        uint32_t n = (uint32_t)in[i] << 16;
        if (i + 1 < len) n |= (uint32_t)in[i + 1] << 8;
        if (i + 2 < len) n |= in[i + 2];
        out[o++] = ALPHABET[(n >> 18) & 63];
        out[o++] = ALPHABET[(n >> 12) & 63];
        out[o++] = i + 1 < len ? ALPHABET[(n >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? ALPHABET[n & 63] : '=';
    }
    out[o] = 0;
    return out;
}

/* Returns NULL when the input is not Base64. */
static char *base64_decode(const char *in) {
    size_t len = strlen(in);
    char *out = malloc(len / 4 * 3 + 4);
    size_t o = 0;
    uint32_t n = 0;
    int bits = 0;
    for (size_t i = 0; i < len; i++) {
        const char *p = strchr(ALPHABET, in[i]);
        if (in[i] == '=') break;
        if (in[i] == 0 || p == NULL) {
            free(out);
            return NULL;
        }
        n = (n << 6) | (uint32_t)(p - ALPHABET);
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[o++] = (char)((n >> bits) & 0xFF);
        }
    }
    out[o] = 0;
    return out;
}

/* Copies s with '"' and '\' escaped, for a JSON string. */
static char *json_escape(const char *s) {
    char *out = malloc(2 * strlen(s) + 1);
    size_t o = 0;
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') out[o++] = '\\';
        out[o++] = *s;
    }
    out[o] = 0;
    return out;
}

static jstring new_string(JNIEnv *env, char *owned) {
    jstring result = (*env)->NewStringUTF(env, owned);
    free(owned);
    return result;
}

static char *device_id(const char *android_id, const char *package_name) {
    uint64_t hash = 1469598103934665603ULL;
    const char *parts[] = {android_id, ":", package_name};
    for (int p = 0; p < 3; p++) {
        for (const unsigned char *c = (const unsigned char *)parts[p]; *c; c++) {
            hash ^= *c;
            hash *= 1099511628211ULL;
        }
    }
    char *out = malloc(20);
    snprintf(out, 20, "%04X-%04X-%04X-%04X", (unsigned)(hash >> 48) & 0xFFFF,
             (unsigned)(hash >> 32) & 0xFFFF, (unsigned)(hash >> 16) & 0xFFFF, (unsigned)hash & 0xFFFF);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_telsara_app_security_NativeUtils_nativeBuildConfigPayload(
        JNIEnv *env, jobject self, jobject context, jstring lang, jstring premium_code) {
    const char *l = (*env)->GetStringUTFChars(env, lang, NULL);
    const char *c = (*env)->GetStringUTFChars(env, premium_code, NULL);
    char *el = json_escape(l), *ec = json_escape(c);
    char *json = malloc(strlen(el) + strlen(ec) + 64);
    sprintf(json, "{\"lang\":\"%s\",\"code\":\"%s\"}", el, ec);
    (*env)->ReleaseStringUTFChars(env, lang, l);
    (*env)->ReleaseStringUTFChars(env, premium_code, c);
    free(el);
    free(ec);
    char *payload = base64_encode((const unsigned char *)json, strlen(json));
    free(json);
    return new_string(env, payload);
}

JNIEXPORT jstring JNICALL Java_com_telsara_app_security_NativeUtils_nativeDecryptConfigResponse(
        JNIEnv *env, jobject self, jstring payload) {
    const char *p = (*env)->GetStringUTFChars(env, payload, NULL);
    char *json = base64_decode(p);
    (*env)->ReleaseStringUTFChars(env, payload, p);
    return json == NULL ? NULL : new_string(env, json);
}

JNIEXPORT jstring JNICALL Java_com_telsara_app_security_NativeUtils_nativeGenerateSessionToken(
        JNIEnv *env, jobject self, jobject context, jstring premium_code, jstring external_ip) {
    const char *c = (*env)->GetStringUTFChars(env, premium_code, NULL);
    const char *ip = (*env)->GetStringUTFChars(env, external_ip, NULL);
    char *raw = malloc(strlen(c) + strlen(ip) + 32);
    sprintf(raw, "%s|%s|%ld", c, ip, (long)time(NULL));
    (*env)->ReleaseStringUTFChars(env, premium_code, c);
    (*env)->ReleaseStringUTFChars(env, external_ip, ip);
    char *token = base64_encode((const unsigned char *)raw, strlen(raw));
    free(raw);
    return new_string(env, token);
}

JNIEXPORT jstring JNICALL Java_com_telsara_app_security_NativeUtils_nativeGetStableDeviceId(
        JNIEnv *env, jobject self, jstring android_id, jstring package_name) {
    const char *a = (*env)->GetStringUTFChars(env, android_id, NULL);
    const char *p = (*env)->GetStringUTFChars(env, package_name, NULL);
    char *id = device_id(a, p);
    (*env)->ReleaseStringUTFChars(env, android_id, a);
    (*env)->ReleaseStringUTFChars(env, package_name, p);
    return new_string(env, id);
}
