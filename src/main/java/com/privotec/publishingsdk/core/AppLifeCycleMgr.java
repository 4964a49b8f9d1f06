package com.privotec.publishingsdk.core;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the activity's lifecycle to the registered delegates. A resume is classified by how long
 * the app was paused: at least the restart time restarts the app, at least the session time
 * starts a new session, anything shorter is a plain resume. The first resume starts a session.
 */
public class AppLifeCycleMgr {
    private static final String TAG = AppLifeCycleMgr.class.getSimpleName();
    private static final String SESSION_NUMBER_KEY = "psdkSessionNumber";

    private List<AppLifeCycleDelegate> mDelegates;
    private LocalStorage mLocalStorage;
    private long mSessionSeconds;
    private long mRestartSeconds;
    private long mPausedAt;
    private boolean mStarted;
    private boolean mResumed;

    public AppLifeCycleMgr(PublishingSDKAppInfo appInfo) {
        mDelegates = new ArrayList<>();
        mLocalStorage = new LocalStorage(appInfo.getActivity());
        // Defaults in seconds: 5 minutes away starts a new session, 1 hour away restarts the app.
        mSessionSeconds = 5 * 60;
        mRestartSeconds = 60 * 60;
        mStarted = false;
        mResumed = false;
    }

    public void register(AppLifeCycleDelegate delegate) {
        mDelegates.add(delegate);
    }

    /**
     * Seconds. Restart is checked first, so a restart time below the session time leaves no pause
     * that yields a new session.
     */
    public void setConfigParams(long sessionSeconds, long restartSeconds) {
        mSessionSeconds = sessionSeconds;
        mRestartSeconds = restartSeconds;
    }

    /**
     * Counts sessions across launches; the first session is 1.
     */
    public int getSessionNumber() {
        // 0 until the first resume ever runs, since every non-plain resume raises it by one.
        return mLocalStorage.getInt(SESSION_NUMBER_KEY, 0);
    }

    public void onResume() {
        // A second resume without a pause in between is ignored, so delegates see one resume per
        // pause.
        if (mResumed) {
            return;
        }
        mResumed = true;

        AppLifeCycleResumeState state;
        if (!mStarted) {
            mStarted = true;
            state = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
        } else {
            // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes; the
            // division floors, so 299999 ms is 299 s, a plain resume under the 300 s default.
            long pausedSeconds = (SystemClock.elapsedRealtime() - mPausedAt) / 1000;
            if (pausedSeconds >= mRestartSeconds) {
                state = AppLifeCycleResumeState.ALCRS_RESTART_APP;
            } else if (pausedSeconds >= mSessionSeconds) {
                state = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
            } else {
                state = AppLifeCycleResumeState.ALCRS_RESUME;
            }
        }

        // A restart raises the session number just as a new session does.
        if (state != AppLifeCycleResumeState.ALCRS_RESUME) {
            mLocalStorage.setInt(SESSION_NUMBER_KEY, getSessionNumber() + 1);
        }
        ServiceManager.log(Log.DEBUG, TAG, "resume - " + state + ", session " + getSessionNumber());

        // Iterating a copy lets a delegate register another during the callback without a
        // ConcurrentModificationException.
        for (AppLifeCycleDelegate delegate : new ArrayList<>(mDelegates)) {
            delegate.onResume(state);
        }
    }

    public void onPaused() {
        // A pause with no resume before it is ignored, so mPausedAt keeps the last real pause.
        if (!mResumed) {
            return;
        }
        mResumed = false;
        mPausedAt = SystemClock.elapsedRealtime();
        for (AppLifeCycleDelegate delegate : new ArrayList<>(mDelegates)) {
            delegate.onPaused();
        }
    }

    public void onStop() {
        for (AppLifeCycleDelegate delegate : new ArrayList<>(mDelegates)) {
            delegate.onStop();
        }
    }

    /**
     * The services end with the activity, so they are not called again.
     */
    public void onDestroy() {
        mDelegates.clear();
    }

    /**
     * True when a delegate took the back press; later delegates are then not asked.
     */
    public boolean onBackPressed() {
        for (AppLifeCycleDelegate delegate : new ArrayList<>(mDelegates)) {
            if (delegate.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (AppLifeCycleDelegate delegate : new ArrayList<>(mDelegates)) {
            delegate.onActivityResult(requestCode, resultCode, data);
        }
    }
}
