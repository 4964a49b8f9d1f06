/*
 * Declares banner control: showing and hiding, state queries, the ad height and placement flags.
 */
package com.privotec.publishingsdk.services;

public interface Banners {
    public boolean show();
    public void hide();
    public boolean isShown();
    public boolean isBlockingViewNeeded();
    public float getAdHeight();
    public boolean isActive();
    public boolean isAlignedToTop();
    public boolean shouldScaleScene();
}
