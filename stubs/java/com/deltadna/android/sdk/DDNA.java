// Replacement for the DeltaDNA analytics SDK: queues events and POSTs them to the collect URL, asks the engage URL for engagements.
package com.deltadna.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.deltadna.android.sdk.helpers.NotStartedException;
import com.deltadna.android.sdk.net.DDNANetReq;
import com.deltadna.android.sdk.net.DDNANetReqCb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DDNA {
    private static final String TAG = DDNA.class.getSimpleName();
    private static final String PREFS = "ddna";
    private static final String USER_ID_KEY = "userID";
    private static final DDNA sInstance = new DDNA();

    private final Settings mSettings = new Settings();
    private final List<String> mEvents = new ArrayList<>();
    private Context mContext;
    private String mClientVersion;
    private boolean mStarted;
    private String mCollectUrl;
    private String mEngageUrl;
    private String mUserId;
    private String mSessionId;
    private ScheduledExecutorService mExecutor;

    private DDNA() {
    }

    public static DDNA inst() {
        return sInstance;
    }

    public void init(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    public void setClientVersion(String clientVersion) {
        mClientVersion = clientVersion;
    }

    public String clientVersion() {
        return mClientVersion;
    }

    public Settings settings() {
        return mSettings;
    }

    /** No push registration here, so there is no id. */
    public String androidRegistrationID() {
        return null;
    }

    /**
     * The environment key is ignored here, and both URLs are used as given; the DeltaDNA SDK puts
     * that key into the path of its collect and engage requests.
     */
    public synchronized void startSDK(String environmentKey, String collectUrl, String engageUrl, String userId) {
        if (userId == null) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            userId = prefs.getString(USER_ID_KEY, null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                prefs.edit().putString(USER_ID_KEY, userId).commit();
            }
        }
        mUserId = userId;
        mCollectUrl = collectUrl;
        mEngageUrl = engageUrl;
        newSession();
        mExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
        int rate = mSettings.mUploadRepeatRateSeconds;
        mExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }, rate, rate, TimeUnit.SECONDS);
        mStarted = true;
    }

    /** Sends the queued events, then stops the uploads. */
    public synchronized void stopSDK() throws NotStartedException {
        if (!mStarted) {
            throw new NotStartedException();
        }
        mStarted = false;
        final List<String> events = takeEvents();
        final String collectUrl = mCollectUrl;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                send(collectUrl, events);
            }
        });
        mExecutor.shutdown();
    }

    public synchronized boolean started() {
        return mStarted;
    }

    public synchronized void newSession() {
        mSessionId = UUID.randomUUID().toString();
    }

    public synchronized String userID() {
        return mUserId;
    }

    public void recordEvent(String eventName) throws NotStartedException {
        recordEvent(eventName, new JSONObject());
    }

    public void recordEvent(String eventName, EventBuilder eventBuilder) throws NotStartedException {
        recordEvent(eventName, eventBuilder.params());
    }

    public synchronized void recordEvent(String eventName, JSONObject eventParams) throws NotStartedException {
        if (!mStarted) {
            throw new NotStartedException();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONObject event = new JSONObject();
            event.put("eventName", eventName);
            event.put("userID", mUserId);
            event.put("sessionID", mSessionId);
            event.put("eventTimestamp", format.format(new Date()));
            event.put("eventParams", eventParams);
            // Kept as text, so later changes to the caller's parameters are not sent.
            mEvents.add(event.toString());
        } catch (JSONException e) {
            Log.e(TAG, "event " + eventName + " not recorded. Exception - " + e.getMessage());
        }
    }

    public synchronized void requestEngagement(final String decisionPoint, final JSONObject params,
            final DDNANetReqCb callback) throws NotStartedException {
        if (!mStarted) {
            throw new NotStartedException();
        }
        final String engageUrl = mEngageUrl;
        final String userId = mUserId;
        final String sessionId = mSessionId;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                try {
                    JSONObject request = new JSONObject();
                    request.put("decisionPoint", decisionPoint);
                    request.put("userID", userId);
                    request.put("sessionID", sessionId);
                    request.put("parameters", params != null ? params : new JSONObject());
                    answer = new JSONObject(post(engageUrl, request.toString()));
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "engagement " + decisionPoint + " failed. Exception - " + e.getMessage());
                }
                final DDNANetReq request = new DDNANetReq(answer);
                final boolean succeeded = answer != null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded) {
                            callback.done(request);
                        } else {
                            callback.failed(request);
                        }
                    }
                });
            }
        });
    }

    /** Sends the queued events now, on the calling thread (the background upload does the same). */
    public void upload() {
        String collectUrl;
        List<String> events;
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            collectUrl = mCollectUrl;
            events = takeEvents();
        }
        send(collectUrl, events);
    }

    private synchronized List<String> takeEvents() {
        List<String> events = new ArrayList<>(mEvents);
        mEvents.clear();
        return events;
    }

    /** Failed events go back to the front of the queue for the next upload. */
    private void send(String collectUrl, List<String> events) {
        if (events.isEmpty()) {
            return;
        }
        StringBuilder body = new StringBuilder("{\"eventList\":[");
        for (int i = 0; i < events.size(); i++) {
            body.append(i > 0 ? "," : "").append(events.get(i));
        }
        body.append("]}");
        try {
            post(collectUrl, body.toString());
        } catch (IOException e) {
            Log.e(TAG, "upload of " + events.size() + " events failed. Exception - " + e.getMessage());
            synchronized (this) {
                mEvents.addAll(0, events);
            }
        }
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
