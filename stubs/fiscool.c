/*
 * Stand-in for libfiscool, the app's native core (built from Rust by the Tauri tool chain, not in
 * this code base; see README). It keeps what MainActivity hands it and nothing more: a global
 * reference to the application context and the last system-bar insets.
 */
#include <jni.h>

static jobject app_context;
static jdouble last_insets[4];

JNIEXPORT void JNICALL
Java_cool_ceapa_fiscool_MainActivity_initRustJni(JNIEnv *env, jclass cls, jobject ctx)
{
    if (app_context != NULL)
        (*env)->DeleteGlobalRef(env, app_context);
    app_context = (*env)->NewGlobalRef(env, ctx);
}

JNIEXPORT void JNICALL
Java_cool_ceapa_fiscool_MainActivity_updateInsets(JNIEnv *env, jobject self, jdouble top,
                                                  jdouble bottom, jdouble left, jdouble right)
{
    last_insets[0] = top;
    last_insets[1] = bottom;
    last_insets[2] = left;
    last_insets[3] = right;
}
