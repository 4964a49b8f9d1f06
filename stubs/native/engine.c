/* Stand-in for the engine's native libraries (gnustl_shared, box2d, cocos2d, lua, acs): they only load. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
