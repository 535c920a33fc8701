/*
 * Stand-in for the game's native library (the engine is not rebuilt): each native method that the
 * Java side calls writes its call and arguments to android.util.Log under the tag "game", so a run
 * shows what reached the game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void say(JNIEnv *env, const char *format, ...) {
    char line[2048];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, line));
}

static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size) {
    if (value == NULL) return "null";
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buffer;
}

JNIEXPORT void JNICALL Java_com_selnedor_game_ads_AdColonySDKSupport_nativeSetAdColony(
        JNIEnv *env, jobject self, jstring app_id, jobjectArray zone_ids) {
    char buffer[256], zones[1024] = "";
    jsize count = (*env)->GetArrayLength(env, zone_ids);
    for (jsize i = 0; i < count; i++) {
        jstring zone = (jstring) (*env)->GetObjectArrayElement(env, zone_ids, i);
        strncat(zones, ", ", sizeof zones - strlen(zones) - 1);
        strncat(zones, text(env, zone, buffer, sizeof buffer), sizeof zones - strlen(zones) - 1);
    }
    say(env, "nativeSetAdColony(%s%s)", text(env, app_id, buffer, sizeof buffer), zones);
}

JNIEXPORT void JNICALL Java_com_selnedor_game_ads_AdColonySDKSupport_nativeAdColonyDidCompleteRewardedVideo(
        JNIEnv *env, jobject self, jint amount, jint placement) {
    say(env, "nativeAdColonyDidCompleteRewardedVideo(%d, %d)", amount, placement);
}

/* The callbacks without arguments: each logs its name. */
#define LOGGED_CALL(class_name, method) \
    JNIEXPORT void JNICALL Java_com_selnedor_game_ads_##class_name##_##method(JNIEnv *env, jobject self) { \
        say(env, #method "()"); \
    }

LOGGED_CALL(AdColonySDKSupport, nativeAdColonyFailedRewardedVideo)
LOGGED_CALL(FacebookAdSDKSupport, nativeFacebookNativeAdLoaded)
LOGGED_CALL(FacebookAdSDKSupport, nativeFacebookNativeAdClicked)
LOGGED_CALL(FacebookAdSDKSupport, nativeFacebookNativeAdFailed)

/* Gives a reason when vertical banners are not allowed and the image is taller than wide, else "". */
JNIEXPORT jstring JNICALL Java_com_selnedor_game_shared_GameActivityBase_nativeCheckIfAdIsAllowed(
        JNIEnv *env, jobject self, jstring ad_text, jint width, jint height, jboolean allow_vertical,
        jstring provider) {
    char text_buffer[1024], provider_buffer[64];
    say(env, "nativeCheckIfAdIsAllowed(%s, %d, %d, %s, %s)", text(env, ad_text, text_buffer, sizeof text_buffer),
        width, height, allow_vertical ? "true" : "false", text(env, provider, provider_buffer, sizeof provider_buffer));
    return (*env)->NewStringUTF(env, !allow_vertical && height > width ? "vertical image" : "");
}
