/*
 * Stand-in for libmain, the app's native engine. It only keeps the observer that NativeMedia
 * registers, as a JNI global reference, and drops it again; it receives no stream of its own.
 */
#include <jni.h>

static jobject observer = NULL;

JNIEXPORT void JNICALL
Java_tv_parent_main_NativeMedia_setCallBack(JNIEnv *env, jclass clazz, jobject callBack)
{
    if (observer != NULL)
        (*env)->DeleteGlobalRef(env, observer);
    observer = callBack != NULL ? (*env)->NewGlobalRef(env, callBack) : NULL;
}

JNIEXPORT void JNICALL
Java_tv_parent_main_NativeMedia_removeCallBack(JNIEnv *env, jclass clazz)
{
    if (observer != NULL)
        (*env)->DeleteGlobalRef(env, observer);
    observer = NULL;
}
