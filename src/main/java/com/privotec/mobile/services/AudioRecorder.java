/*
 * Records microphone audio with MediaRecorder into a 3GP file in the app's cache directory.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.media.MediaRecorder;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

@Singleton
public class AudioRecorder {
    private Activity mMainActivity;
    private MediaRecorder mRecorder;

    public void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }

    // called once the RECORD_AUDIO permission is granted
    public void startAfterPermissions() throws IOException {
        // Every recording targets this same path in the cache directory.
        File file = new File(mMainActivity.getCacheDir(), "recording.3gp");
        // MediaRecorder needs the source, then the format, then the encoder and file, then prepare
        // before start. Any other order throws IllegalStateException, and prepare may throw
        // IOException to the caller.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(file.getAbsolutePath());
        mRecorder.prepare();
        mRecorder.start();
    }
}
