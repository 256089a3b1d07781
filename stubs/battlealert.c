/*
 * Stand-in for the game's native library "battlealert" (the game core is not rebuilt here): one JNI
 * symbol for each native method of the Java side. Each prints one line with its name and arguments
 * to standard error, through System.err, and a String result is "".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *name, jstring first, jstring second)
{
    const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : "";
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    size_t size = strlen(name) + strlen(a) + (b ? strlen(b) : 0) + 32;
    char *line = malloc(size);
    if (b)
        snprintf(line, size, "battlealert: %s(%s, %s)", name, a, b);
    else
        snprintf(line, size, "battlealert: %s(%s)", name, a);
    if (first)
        (*env)->ReleaseStringUTFChars(env, first, a);
    if (second)
        (*env)->ReleaseStringUTFChars(env, second, b);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, system, errField);
    jclass printStream = (*env)->GetObjectClass(env, err);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
    free(line);
}

JNIEXPORT jstring JNICALL Java_com_dalrolio_inapp_ChannelImpl_onStateChanged(JNIEnv *env, jobject self, jstring key, jstring value)
{
    say(env, "onStateChanged", key, value);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_dalrolio_ram_BattleAlert_initData(JNIEnv *env, jobject self, jstring deviceInfo)
{
    say(env, "initData", deviceInfo, NULL);
}

JNIEXPORT jstring JNICALL Java_com_dalrolio_ram_BattleAlert_getSignCodeFromJNI(JNIEnv *env, jobject self)
{
    say(env, "getSignCodeFromJNI", NULL, NULL);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_dalrolio_ram_BattleAlert_getRunningServices(JNIEnv *env, jobject self)
{
    say(env, "getRunningServices", NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_dalrolio_ext_DeviceHelper_AlertDialogEventAsync(JNIEnv *env, jclass type, jstring code, jstring event)
{
    say(env, "AlertDialogEventAsync", code, event);
}

JNIEXPORT void JNICALL Java_com_dalrolio_ext_DeviceHelper_onAndroidCallback(JNIEnv *env, jclass type, jstring code, jstring result)
{
    say(env, "onAndroidCallback", code, result);
}

JNIEXPORT void JNICALL Java_com_dalrolio_ext_WebDialog_onWebCallback(JNIEnv *env, jobject self, jstring token, jstring flag)
{
    say(env, "onWebCallback", token, flag);
}
