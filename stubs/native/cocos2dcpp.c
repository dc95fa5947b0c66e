/*
 * Stand-in for the game's native library libcocos2dcpp (the cocos2d-x C++ game). Each native
 * method of the Java side logs what it received through android.util.Log under the tag
 * "cocos2dcpp", so that a run prints what the game hears and tests read it from ShadowLog.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *name, const char *head, jstring data) {
	const char *text = data ? (*env)->GetStringUTFChars(env, data, NULL) : NULL;
	size_t size = 64 + strlen(name) + strlen(head) + (text ? strlen(text) : 4);
	char *line = malloc(size);
	snprintf(line, size, "%s(%s%s)", name, head, text ? text : "null");
	if (text) (*env)->ReleaseStringUTFChars(env, data, text);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cocos2dcpp"), (*env)->NewStringUTF(env, line));
	free(line);
}

JNIEXPORT void JNICALL Java_com_drasano_IAP_onSetupFinished(JNIEnv *env, jobject self, jboolean success) {
	say(env, "IAP.onSetupFinished", "", (*env)->NewStringUTF(env, success ? "true" : "false"));
}

JNIEXPORT void JNICALL Java_com_drasano_IAP_callback(JNIEnv *env, jclass cls, jstring data, jint func) {
	char head[32];
	snprintf(head, sizeof head, "%d, ", (int) func);
	say(env, "IAP.callback", head, data);
}

JNIEXPORT void JNICALL Java_com_drasano_GCM_Registered(JNIEnv *env, jclass cls, jstring regId) {
	say(env, "GCM.Registered", "", regId);
}

JNIEXPORT void JNICALL Java_com_drasano_sdk_Advertising_00024Listener_NativeCallback(JNIEnv *env, jclass cls, jstring json) {
	say(env, "Advertising.Listener.NativeCallback", "", json);
}

JNIEXPORT void JNICALL Java_com_drasano_sdk_Facebook_NativeCallback(JNIEnv *env, jclass cls, jint actIndex, jstring params) {
	char head[32];
	snprintf(head, sizeof head, "%d, ", (int) actIndex);
	say(env, "Facebook.NativeCallback", head, params);
}
