/*
 * Singleton that holds an activity, a relative layout and a web view, and can reload the web
 * view's current page.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.inject.Singleton;

@Singleton
public class YouTubeServiceBridge {
    private Activity mActivity;
    private RelativeLayout mRelativeLayout;
    private WebView mYouTubeView;

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setRelativeLayout(RelativeLayout relativeLayout) {
        mRelativeLayout = relativeLayout;
    }

    // a video page open in the layout is loaded again after a resume
    public void reloadYouTubeUrl() {
        // Nothing is reloaded when there is no view or the view has no loaded URL.
        if (mYouTubeView != null && mYouTubeView.getUrl() != null)
            mYouTubeView.reload();
    }
}
