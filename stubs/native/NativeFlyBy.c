/*
 * Stand-in for the profiler's native library, which holds the native FlyBy; this project does not
 * hold that library and no registry serves it. It has the three JNI functions of
 * usi.profiler.java.NativeFlyBy, and each only prints one line naming the call through the JVM's
 * System.out, so that the program's own output shows it.
 */
#include <jni.h>

static void say(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_usi_profiler_java_NativeFlyBy_captureReportNative(JNIEnv *env, jclass type)
{
    say(env, "NativeFlyBy: capture report");
}

JNIEXPORT void JNICALL Java_usi_profiler_java_NativeFlyBy_startProfilingNative(JNIEnv *env, jclass type)
{
    say(env, "NativeFlyBy: start profiling");
}

JNIEXPORT void JNICALL Java_usi_profiler_java_NativeFlyBy_stopProfilingNative(JNIEnv *env, jclass type)
{
    say(env, "NativeFlyBy: stop profiling");
}
