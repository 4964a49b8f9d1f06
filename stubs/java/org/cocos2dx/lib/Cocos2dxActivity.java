// Stand-in for the cocos2d-x engine's base activity: builds the GL view and only reports engine calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

/**
 * Builds a frame layout holding one GL view with a fresh renderer and keeps this activity as the
 * static context; the remaining engine hooks do nothing, return false or just print their call.
 */
public class Cocos2dxActivity extends Activity {
    protected static boolean LOG_ENABLE = true;
    private static Context sContext = null;

    protected GLSurfaceView mGLSurfaceView;
    protected FrameLayout mFramelayout;
    protected Handler mHandler;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mHandler = new Handler();
        mFramelayout = new FrameLayout(this);
        onCreateView();
        setContentView(mFramelayout);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        glSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
        mGLSurfaceView = glSurfaceView;
        mFramelayout.addView(glSurfaceView);
        return glSurfaceView;
    }

    public boolean isForeground() {
        return false;
    }

    protected boolean isAppInBackGround() {
        return false;
    }

    public void handleNotification(Intent intent, int applicationState) {
    }

    public void setOrientation() {
    }

    public void onAppshelfClosed() {
    }

    public void setState(int state) {
        System.out.println("engine: setState(" + state + ")");
    }

    public void initAds() {
        System.out.println("engine: initAds()");
    }

    public void handleAds() {
        System.out.println("engine: handleAds()");
    }
}
