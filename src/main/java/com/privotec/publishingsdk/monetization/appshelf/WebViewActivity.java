package com.privotec.publishingsdk.monetization.appshelf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.ServiceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app shelf in its own activity: shows the url extra and hands the page's privotec:// links to
 * WebViewService as broadcasts, since this activity does not hold the service that opened it.
 */
public class WebViewActivity extends Activity {
    private static final String TAG = WebViewActivity.class.getSimpleName();
    /**
     * Every action name and the url extra key start with this prefix.
     */
    private static final String PREFIX = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.";
    private static final String ACTION_SHOW = PREFIX + "APPSHELF_SHOW";
    private static final String ACTION_PLAY_SOUND = PREFIX + "APPSHELF_PLAY_SOUND";
    private static final String ACTION_START_ANIMATION_ENDED = PREFIX + "APPSHELF_START_ANIMATION_ENDED";
    private static final String ACTION_CLOSE = PREFIX + "APPSHELF_CLOSE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Other schemes return false, so the WebView loads them itself.
                if (!"privotec".equals(uri.getScheme())) {
                    return false;
                }
                if ("appshelf".equals(uri.getHost())) {
                    sendToService(ACTION_CLOSE, uri);
                    finish();
                } else if ("playSound".equals(uri.getHost())) {
                    sendToService(ACTION_PLAY_SOUND, uri);
                } else if ("startAnimationEnded".equals(uri.getHost())) {
                    sendToService(ACTION_START_ANIMATION_ENDED, uri);
                } else if ("analytics".equals(uri.getHost())) {
                    // Same process as the SDK: the event is logged here, as WebViewService does.
                    Map<String, String> params = new HashMap<String, String>();
                    for (String name : uri.getQueryParameterNames()) {
                        params.put(name, uri.getQueryParameter(name));
                    }
                    String eventName = params.remove("event_name");
                    // With a missing or empty event name nothing is logged, but the link is still
                    // consumed.
                    if (eventName != null && !eventName.isEmpty()) {
                        ServiceManager.instance().getAnalytics().logEvent(3L, eventName, new JSONObject(params), false);
                    }
                } else {
                    ServiceManager.log(Log.DEBUG, TAG, "unknown url: " + url);
                }
                // Every privotec link returns true, unknown hosts included, so the WebView never
                // tries to load one.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Uri.EMPTY has no query parameters, so the show broadcast carries only processId.
                sendToService(ACTION_SHOW, Uri.EMPTY);
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(PREFIX + "url"));
    }

    @Override
    public void onBackPressed() {
        // Uses the same form as the page's own close link: close="1", with scroll and skinType set
        // to "unknown".
        sendToService(ACTION_CLOSE, Uri.parse("privotec://appshelf?close=1&scroll=unknown&skinType=unknown"));
        finish();
    }

    /** Sends the action with the link's query parameters as extras, within this app only. */
    private void sendToService(String action, Uri uri) {
        Intent intent = new Intent(action);
        // Delivery is limited to receivers inside this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra("processId", String.valueOf(Process.myPid()));
        for (String name : uri.getQueryParameterNames()) {
            // Each name becomes a String extra; for a repeated name, getQueryParameter returns
            // only the first value.
            intent.putExtra(name, uri.getQueryParameter(name));
        }
        sendBroadcast(intent);
    }
}
