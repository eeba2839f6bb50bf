/*
 * Stand-in for the native library libzzcs that the launchers and GameActivity load with
 * System.loadLibrary("zzcs"). It holds only the JNI function that the app calls:
 * info.selnorex.appcenter.AppUtils.zzcsOnAppStart(Context), which here does nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_info_selnorex_appcenter_AppUtils_zzcsOnAppStart(JNIEnv *env, jclass cls, jobject context)
{
}
