/*
 * Declares a native method, onAppshelfStartAnimationEnded, whose body lives in native code.
 */
package com.privotec.mobile.acs.services;

public class ActionUtilsWrapperJni {
    public native void onAppshelfStartAnimationEnded();
}
