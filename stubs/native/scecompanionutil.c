/*
 * Stand-in for the native library scecompanionutil, which cannot be had: its token transform is
 * written here from its callers. sceConvert turns a base64url token into a transformed token:
 * each character is moved 17 places along the base64url alphabet and the result is reversed.
 * sceInvert undoes it. Characters outside the alphabet pass unchanged.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
#define SHIFT 17

static jstring transform(JNIEnv *env, jstring input, int shift) {
    if (input == NULL) {
        return NULL;
    }
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    size_t length = strlen(in);
    char *out = malloc(length + 1);
    for (size_t i = 0; i < length; i++) {
        char c = in[length - 1 - i];
        const char *position = c ? strchr(ALPHABET, c) : NULL;
        out[i] = position ? ALPHABET[(position - ALPHABET + shift + 64) % 64] : c;
    }
    out[length] = '\0';
    (*env)->ReleaseStringUTFChars(env, input, in);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_ralverio_companionutil_CompanionUtilTokenUtil_sceConvert(JNIEnv *env, jclass cls, jstring token) {
    return transform(env, token, SHIFT);
}

JNIEXPORT jstring JNICALL
Java_com_ralverio_companionutil_CompanionUtilTokenUtil_sceInvert(JNIEnv *env, jclass cls, jstring token) {
    return transform(env, token, -SHIFT);
}
