/*
 * Declares callbacks for a web view asking for a sound file to be played and for its start
 * animation ending.
 */
package com.privotec.publishingsdk.services;

public interface WebViewDelegate {
    public void onPlaySound(String soundFilePath);
    public void onStartAnimationEnded();
}
