/*
 * Stand-in for libDG, the game's native engine, which is not part of this project.
 * One JNI function per native method of ActivityPlay, MyRenderer and ActivityMyMediaPlayerVideo:
 * each appends one line, its name and arguments, to the file named by DG_LOG (if set) and
 * otherwise does nothing; AndroidLoop returns 0.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void logLine(const char *format, ...) {
	const char *name = getenv("DG_LOG");
	FILE *f = name ? fopen(name, "a") : NULL;
	if (f == NULL)
		return;
	va_list args;
	va_start(args, format);
	vfprintf(f, format, args);
	va_end(args);
	fputc('\n', f);
	fclose(f);
}

static const char *chars(JNIEnv *env, jstring s) {
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void release(JNIEnv *env, jstring s, const char *c) {
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

#define PLAY(name) JNIEXPORT void JNICALL Java_com_calderen_izzielite_ActivityPlay_##name
#define RENDERER(name) Java_com_calderen_izzielite_MyRenderer_##name

PLAY(AndroidSetPath)(JNIEnv *env, jobject self, jstring datas, jstring desk) {
	const char *a = chars(env, datas), *b = chars(env, desk);
	logLine("AndroidSetPath(%s, %s)", a, b);
	release(env, datas, a);
	release(env, desk, b);
}
PLAY(AndroidAccelerometer)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {
	logLine("AndroidAccelerometer(%g, %g, %g)", x, y, z);
}
PLAY(AndroidStopAllWav)(JNIEnv *env, jclass cls) { logLine("AndroidStopAllWav()"); }
PLAY(AndroidEndOfMusic)(JNIEnv *env, jobject self) { logLine("AndroidEndOfMusic()"); }
PLAY(AndroidGameKeyDown)(JNIEnv *env, jobject self, jint key) { logLine("AndroidGameKeyDown(%d)", key); }
PLAY(AndroidUninit)(JNIEnv *env, jobject self) { logLine("AndroidUninit()"); }
PLAY(AndroidGameKeyUp)(JNIEnv *env, jobject self, jint key) { logLine("AndroidGameKeyUp(%d)", key); }

JNIEXPORT void JNICALL RENDERER(AndroidInit)(JNIEnv *env, jobject self, jint width, jint height,
		jchar country1, jchar country2, jstring userName) {
	const char *name = chars(env, userName);
	logLine("AndroidInit(%d, %d, %c, %c, %s)", width, height, country1, country2, name);
	release(env, userName, name);
}
JNIEXPORT jint JNICALL RENDERER(AndroidLoop)(JNIEnv *env, jobject self, jlong delta) {
	logLine("AndroidLoop(%lld)", (long long) delta);
	return 0;
}
JNIEXPORT void JNICALL RENDERER(AndroidReLoadAllTextures)(JNIEnv *env, jobject self) {
	logLine("AndroidReLoadAllTextures()");
}
JNIEXPORT void JNICALL RENDERER(AndroidMove)(JNIEnv *env, jobject self, jfloat x, jfloat y, jint pointer) {
	logLine("AndroidMove(%g, %g, %d)", x, y, pointer);
}
JNIEXPORT void JNICALL RENDERER(AndroidLButtonDown)(JNIEnv *env, jobject self, jfloat x, jfloat y, jint pointer) {
	logLine("AndroidLButtonDown(%g, %g, %d)", x, y, pointer);
}
JNIEXPORT void JNICALL RENDERER(AndroidLButtonUp)(JNIEnv *env, jobject self, jfloat x, jfloat y, jint pointer) {
	logLine("AndroidLButtonUp(%g, %g, %d)", x, y, pointer);
}
JNIEXPORT void JNICALL RENDERER(BackFromStartURL)(JNIEnv *env, jobject self, jint valTrigger) {
	logLine("BackFromStartURL(%d)", valTrigger);
}

JNIEXPORT void JNICALL Java_com_calderen_izzielite_ActivityMyMediaPlayerVideo_AndroidEndOfVideo(JNIEnv *env, jobject self) {
	logLine("AndroidEndOfVideo()");
}
