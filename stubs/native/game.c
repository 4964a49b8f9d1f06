/* Stand-in for the game's native library: each call into the game prints one line through System.out. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define ACS(cls, m) JNIEXPORT void JNICALL Java_com_privotec_mobile_acs_services_##cls##_##m
#define SRV(cls, m) JNIEXPORT void JNICALL Java_com_privotec_mobile_services_##cls##_##m

static void say(JNIEnv *env, const char *fmt, ...) {
    char line[16384];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jclass stream = (*env)->FindClass(env, "java/io/PrintStream");
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static const char *text(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

ACS(ActionUtilsWrapperJni, onAppshelfStartAnimationEnded)(JNIEnv *env, jobject self) {
    say(env, "game: ActionUtilsWrapperJni.onAppshelfStartAnimationEnded()");
}

ACS(LocalNotificationCallback, notificationTapped)(JNIEnv *env, jobject self, jstring uid, jstring body,
        jstring extraParams, jint applicationState) {
    char a[4096], b[4096], c[4096];
    say(env, "game: LocalNotificationCallback.notificationTapped(%s, %s, %s, %d)", text(env, uid, a, sizeof a),
            text(env, body, b, sizeof b), text(env, extraParams, c, sizeof c), (int) applicationState);
}

SRV(PSDKBannersServiceDelegateJni, onBannerShown)(JNIEnv *env, jobject self) {
    say(env, "game: PSDKBannersServiceDelegateJni.onBannerShown()");
}

SRV(PSDKBannersServiceDelegateJni, onBannerHidden)(JNIEnv *env, jobject self) {
    say(env, "game: PSDKBannersServiceDelegateJni.onBannerHidden()");
}

SRV(PSDKBannersServiceDelegateJni, onBannerFailed)(JNIEnv *env, jobject self) {
    say(env, "game: PSDKBannersServiceDelegateJni.onBannerFailed()");
}

SRV(PSDKBannersServiceDelegateJni, onBannerConfigurationUpdate)(JNIEnv *env, jobject self) {
    say(env, "game: PSDKBannersServiceDelegateJni.onBannerConfigurationUpdate()");
}

ACS(AppRewardedAdsDelegate, nativeAdIsReady)(JNIEnv *env, jobject self) {
    say(env, "game: AppRewardedAdsDelegate.nativeAdIsReady()");
}

ACS(AppRewardedAdsDelegate, nativeAdIsNotReady)(JNIEnv *env, jobject self) {
    say(env, "game: AppRewardedAdsDelegate.nativeAdIsNotReady()");
}

ACS(AppRewardedAdsDelegate, nativeAdWillShow)(JNIEnv *env, jobject self) {
    say(env, "game: AppRewardedAdsDelegate.nativeAdWillShow()");
}

ACS(AppRewardedAdsDelegate, nativeAdDidClose)(JNIEnv *env, jobject self, jboolean rewarded) {
    say(env, "game: AppRewardedAdsDelegate.nativeAdDidClose(%s)", rewarded ? "true" : "false");
}

ACS(LocationMgrServiceBridge, nativeOnLocationLoaded)(JNIEnv *env, jobject self, jstring location) {
    char a[4096];
    say(env, "game: LocationMgrServiceBridge.nativeOnLocationLoaded(%s)", text(env, location, a, sizeof a));
}

ACS(LocationMgrServiceBridge, nativeOnLocationFailed)(JNIEnv *env, jobject self, jstring location, jint errorCode) {
    char a[4096];
    say(env, "game: LocationMgrServiceBridge.nativeOnLocationFailed(%s, %d)", text(env, location, a, sizeof a),
            (int) errorCode);
}

ACS(LocationMgrServiceBridge, nativeOnShown)(JNIEnv *env, jobject self, jstring location) {
    char a[4096];
    say(env, "game: LocationMgrServiceBridge.nativeOnShown(%s)", text(env, location, a, sizeof a));
}

ACS(LocationMgrServiceBridge, nativeOnClosed)(JNIEnv *env, jobject self, jstring location) {
    char a[4096];
    say(env, "game: LocationMgrServiceBridge.nativeOnClosed(%s)", text(env, location, a, sizeof a));
}

SRV(SocialGameDelegateWrapper, nativeOnConnected)(JNIEnv *env, jobject self, jstring playerId) {
    char a[4096];
    say(env, "game: SocialGameDelegateWrapper.nativeOnConnected(%s)", text(env, playerId, a, sizeof a));
}

SRV(SocialGameDelegateWrapper, nativeOnConnectionFailed)(JNIEnv *env, jobject self) {
    say(env, "game: SocialGameDelegateWrapper.nativeOnConnectionFailed()");
}

ACS(WebViewService, nativeOnWebViewClosed)(JNIEnv *env, jobject self) {
    say(env, "game: WebViewService.nativeOnWebViewClosed()");
}
