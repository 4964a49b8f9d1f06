/*
 * Tracks foreground time in milliseconds by listening to AppLifeCycleMgr. Each pause adds the time
 * since the last resume to a session total and to a game total, and the game total is written to
 * LocalStorage so it carries over to the next launch. The getters add the still-running stretch,
 * so they are current while the app is in the foreground.
 */
package com.privotec.publishingsdk.core;

import android.os.SystemClock;

import com.privotec.publishingsdk.core.utils.LocalStorage;

/**
 * Foreground time in ms: of the current session, and of the game over all sessions (kept across
 * launches).
 */
public class PsdkTimeManager extends AppLifeCycleDelegate {
    private static final String TOTAL_GAME_TIME_KEY = "psdkTotalGameTime";

    private LocalStorage mLocalStorage;
    private long mSessionTime;
    private long mGameTime;
    private long mResumedAt;

    public PsdkTimeManager(PublishingSDKAppInfo appInfo, AppLifeCycleMgr appLifeCycleMgr) {
        mLocalStorage = new LocalStorage(appInfo.getActivity());
        mGameTime = mLocalStorage.getLong(TOTAL_GAME_TIME_KEY, 0);
        mSessionTime = 0;
        // Negative means not in the foreground; getCurrentForegroundTime then adds nothing.
        mResumedAt = -1;
        appLifeCycleMgr.register(this);
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
        // New sessions and restarts start the session count from zero, while the game total keeps
        // growing.
        if (appLifeCycleResumeState != AppLifeCycleResumeState.ALCRS_RESUME) {
            mSessionTime = 0;
        }
        mResumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPaused() {
        // Resumed at 10000 ms and paused at 13500 ms adds 3500 ms to both totals.
        long foregroundTime = getCurrentForegroundTime();
        mSessionTime += foregroundTime;
        mGameTime += foregroundTime;
        mResumedAt = -1;
        // Written on every pause, so at most the current foreground stretch is lost if the process
        // dies.
        mLocalStorage.setLong(TOTAL_GAME_TIME_KEY, mGameTime);
    }

    public long getTotalSessionTime() {
        return mSessionTime + getCurrentForegroundTime();
    }

    public long getTotalGameTime() {
        return mGameTime + getCurrentForegroundTime();
    }

    private long getCurrentForegroundTime() {
        // Uses elapsedRealtime, so changes to the wall clock do not affect the counts.
        return mResumedAt < 0 ? 0 : SystemClock.elapsedRealtime() - mResumedAt;
    }
}
