/*
 * Stand-in for the game's native engine (libDG). The real engine is not rebuilt here: each native
 * call that the Java side makes only appends one line, its name and arguments, to engine.log in
 * the folder that AndroidSetPath gets as its second argument, and echoes that line to stderr.
 * AndroidInit calls the renderer's EndInit() back, as the engine does once it has loaded.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char logPath[4096];

static void logLine(const char *fmt, ...)
{
	char line[4200];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	fprintf(stderr, "engine: %s\n", line);
	if (logPath[0])
	{
		FILE *f = fopen(logPath, "a");
		if (f)
		{
			fprintf(f, "%s\n", line);
			fclose(f);
		}
	}
}

static const char *chars(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c)
{
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

#define ACTIVITY(name) JNICALL Java_com_dalrovik_zombeoandjuliet_ActivityPlay_##name
#define RENDERER(name) JNICALL Java_com_dalrovik_zombeoandjuliet_MyRenderer_##name

JNIEXPORT void ACTIVITY(AndroidSetPath)(JNIEnv *env, jobject thiz, jstring datas, jstring files)
{
	const char *d = chars(env, datas), *f = chars(env, files);
	snprintf(logPath, sizeof logPath, "%sengine.log", f ? f : "");
	logLine("AndroidSetPath %s %s", d, f);
	release(env, datas, d);
	release(env, files, f);
}

JNIEXPORT void ACTIVITY(AndroidStopAllWav)(JNIEnv *env, jclass clazz)
{
	logLine("AndroidStopAllWav");
}

JNIEXPORT void ACTIVITY(AndroidGameKeyDown)(JNIEnv *env, jobject thiz, jint key)
{
	logLine("AndroidGameKeyDown %d", key);
}

JNIEXPORT void ACTIVITY(AndroidGameKeyUp)(JNIEnv *env, jobject thiz, jint key)
{
	logLine("AndroidGameKeyUp %d", key);
}

JNIEXPORT void ACTIVITY(AndroidAccelerometer)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat z)
{
	logLine("AndroidAccelerometer %.2f %.2f %.2f", x, y, z);
}

JNIEXPORT void RENDERER(AndroidOnSurfaceChanged)(JNIEnv *env, jobject thiz, jint w, jint h)
{
	logLine("AndroidOnSurfaceChanged %d %d", w, h);
}

JNIEXPORT void RENDERER(AndroidInit)(JNIEnv *env, jobject thiz, jint w, jint h, jchar c1, jchar c2, jstring user)
{
	const char *u = chars(env, user);
	logLine("AndroidInit %d %d %d %d %s", w, h, c1, c2, u ? u : "null");
	release(env, user, u);
	jmethodID endInit = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "EndInit", "()V");
	(*env)->CallVoidMethod(env, thiz, endInit);
}

JNIEXPORT jint RENDERER(AndroidLoop)(JNIEnv *env, jobject thiz)
{
	logLine("AndroidLoop");
	return 0;
}

JNIEXPORT void RENDERER(AndroidReLoadAllTextures)(JNIEnv *env, jobject thiz)
{
	logLine("AndroidReLoadAllTextures");
}

JNIEXPORT void RENDERER(AndroidLButtonDown)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jint pid)
{
	logLine("AndroidLButtonDown %.1f %.1f %d", x, y, pid);
}

JNIEXPORT void RENDERER(AndroidLButtonUp)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jint pid)
{
	logLine("AndroidLButtonUp %.1f %.1f %d", x, y, pid);
}

JNIEXPORT void RENDERER(AndroidMove)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jint pid)
{
	logLine("AndroidMove %.1f %.1f %d", x, y, pid);
}

JNIEXPORT jint RENDERER(BackFromJava)(JNIEnv *env, jobject thiz, jint param)
{
	logLine("BackFromJava %d", param);
	return param;
}
