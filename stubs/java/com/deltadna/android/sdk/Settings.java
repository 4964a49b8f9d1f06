// Replacement for the DeltaDNA analytics SDK: the SDK's settings.
package com.deltadna.android.sdk;

public class Settings {
    int mUploadRepeatRateSeconds = 60;

    public void setBackgroundEventUploadRepeatRateSeconds(int seconds) {
        mUploadRepeatRateSeconds = seconds;
    }
}
