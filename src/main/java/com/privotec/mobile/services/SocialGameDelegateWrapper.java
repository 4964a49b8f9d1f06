/*
 * Passes the SDK's social-game connection callbacks to native code, handing over the player id on
 * success and nothing on failure.
 */
package com.privotec.mobile.services;

import com.privotec.publishingsdk.services.SocialGameDelegate;

public class SocialGameDelegateWrapper implements SocialGameDelegate {
    @Override
    public void onConnected(String playerId) {
        nativeOnConnected(playerId);
    }

    @Override
    public void onConnectionFailed() {
        nativeOnConnectionFailed();
    }

    private native void nativeOnConnected(String playerId);
    private native void nativeOnConnectionFailed();
}
