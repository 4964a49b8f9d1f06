package com.privotec.publishingsdk.monetization.appshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class WebViewService extends BroadcastReceiver {
    private static final String TAG = WebViewService.class.getSimpleName();
    private ViewGroup mMainLayer;
    private WebView mWebView;
    /**
     * Static so that broadcasts handled by another instance reach the same delegate; set to null
     * after onClosed, and the later null checks then skip it.
     */
    private static LocationInternalDelegate mDelegate;
    private static String mStore;
    /**
     * Per instance; only closeByBackPress sets it, and the two-argument constructor resets it.
     */
    private boolean mClosedByBackButton;
    private static Activity mActivity;
    /**
     * Non-null while the shelf runs in WebViewActivity, which makes closeWebView do nothing;
     * closeByHtml clears it first so that its close always goes ahead.
     */
    private static Intent mIntent;
    private static WebViewDelegate mWebViewDelegate;
    /**
     * Directory holding the shelf's HTML file; sound file names are resolved against it and
     * checked to stay inside it.
     */
    private static String mAppshelfDir;

    /**
     * Leaves the instance fields at their defaults, while the static state from an earlier
     * instance stays in effect.
     */
    public WebViewService() {

    }

    public WebViewService(LocationInternalDelegate delegate, WebViewDelegate webViewDelegate) {
        mDelegate = delegate;
        mClosedByBackButton = false;
        mWebViewDelegate = webViewDelegate;
    }

    public void openWebViewWithUrl(String url, Activity activity, String store, boolean openOnNewActivity) {
        mStore = store;
        mActivity = activity;
        mAppshelfDir = url.substring("file://".length(), url.lastIndexOf("/"));
        
        if (openOnNewActivity) {
            startAppShelfOnNewActivity(url, activity);
        } else {
            startAppShelf(url, activity);
        }
        
        // This is the only event here logged with the flag true; the same event name is passed to
        // endLogEvent when the shelf closes.
        ServiceManager
                .instance()
                .getAnalytics()
                .logEvent(
                        3L,
                        "Application Shelf Usage / Duration", null,
                        true);

    }

    /**
     * Hands the sized URL and the shelf directory to WebViewActivity as extras; the directory is
     * recomputed from the same url, so it matches the caller's value.
     */
    private void startAppShelfOnNewActivity(String url, Activity activity) {
        mIntent = new Intent(activity, WebViewActivity.class);
        StringBuilder sb = formatAppShelfUrl(url, activity);
        mIntent.putExtra(
                "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.url", sb.toString());
        mAppshelfDir = url.substring("file://".length(), url.lastIndexOf("/"));
        mIntent.putExtra("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDir", mAppshelfDir);
        // setFlags replaces any earlier flags; SINGLE_TOP reuses the activity if it is already at
        // the top of the task.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(mIntent, 0x064);
    }

    private void startAppShelf(String url, Activity activity) {
        mWebView = new WebView(activity);

        // No cache, so each open reloads the shelf files; the page needs JavaScript, and the
        // transparent background lets the host activity show through.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // These setters exist only from API 16. With both set false, scripts in file pages cannot
        // read other file URLs or reach other origins.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        // Attaching to the decor view's root covers the whole window; mMainLayer is kept so that
        // closeWebViewOnUiThread can remove the view.
        mMainLayer = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (mMainLayer != null) {
            mMainLayer.addView(mWebView);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    boolean handled = false;
                    if (uri.getScheme().compareTo("privotec") == 0) {

                        Map<String, String> params = new HashMap<String, String>();
                        String urlParts[] = url.split("\\?");
                        if (urlParts.length > 1) {

                            String query = urlParts[1];
                            String[] queryPairs = query.split("&");
                            for (String queryPair : queryPairs) {
                                String pair[] = queryPair.split("=");

                                try {
                                    String key = URLDecoder.decode(pair[0], "UTF-8");
                                    String value = "";
                                    if (pair.length > 1) {
                                        value = URLDecoder.decode(pair[1], "UTF-8");
                                    }
                                    params.put(key, value);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        // Prefix matching; "appshelf" carries both the close action and the
                        // app-choice action, which closeByHtml tells apart.
                        if (url.startsWith("privotec://appshelf")) {
                            closeByHtml(params);

                        } else if (url.startsWith("privotec://playSound")) {
                            String fileName = params.get("soundFile");
                            if(fileName != null && fileName.length() != 0) {
                                // The joined path has to resolve inside the shelf directory, so a
                                // name such as "../x" is not played.
                                String soundPath = mAppshelfDir+"/"+fileName;
                                if(mWebViewDelegate != null && isInsideAppshelfDir(soundPath)) {
                                    mWebViewDelegate.onPlaySound(soundPath);
                                    
                                }
                            }
                        } else if (url.startsWith("privotec://startAnimationEnded")) {
                            
                            if(mWebViewDelegate !=  null) {
                                mWebViewDelegate.onStartAnimationEnded();
                            }
                        } else if (url.startsWith("privotec://analytics")) {
                            // The remaining query parameters become the event's JSON properties.
                            String eventName = params.get("event_name");
                            if (eventName != null && eventName.length() != 0) {
                                // remove special key used for customer analytic
                                // event name so we don't pass it in analytics
                                params.remove("event_name");
                                ServiceManager
                                        .instance()
                                        .getAnalytics()
                                        .logEvent(
                                                3L,
                                                eventName,
                                                new JSONObject(params), false);
                            }
                        } else {
                            Log.d(TAG, "unknown url: " + url);
                        }
                        // Every privotec URL is marked handled, unknown ones too, so the WebView
                        // never tries to load it; URLs with other schemes load normally.
                        handled = true;
                    }
                    return handled;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Passes this WebViewClient as the source object and no location; it runs for
                    // every finished page load.
                    super.onPageFinished(view, url);
                    if (mDelegate != null) {
                        mDelegate.onShown(null, this);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (mDelegate != null) {
                        mDelegate.onShowFailed(null, null);
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

            });
            // Back closes the shelf; the listener only gets keys while the WebView has focus,
            // which is why requestFocus follows loadUrl.
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                        closeByBackPress();
                        handled = true;
                    }
                    return handled;
                }
            });
            StringBuilder sb = formatAppShelfUrl(url, activity);
            mWebView.loadUrl(sb.toString());
            mWebView.requestFocus();
        }
    }

    /**
     * Appends the screen size in density-independent pixels and the SDK version. For example,
     * 1080×1920 px at density 3.0 gives "?width=360&height=640&psdk_version=…". From API 17 the
     * real metrics include the system bars; earlier metrics leave them out.
     */
    private StringBuilder formatAppShelfUrl(String url, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        else
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        StringBuilder sb = new StringBuilder(url);
        sb.append("?width=").append( (int)(metrics.widthPixels / metrics.density))
        .append("&height=").append((int)(metrics.heightPixels / metrics.density))
                .append("&").append("psdk_version").append("=").append("3.4.99");
        return sb;
    }

    /**
     * A "close" parameter means the user dismissed the shelf; without it the user picked an app.
     * onClicked has to come before closeWebView: on the UI thread the close runs at once and sets
     * mDelegate to null.
     */
    private void closeByHtml(Map<String, String> params) {
        String close = params.get("close");
        if (close == null) {
            mDelegate.onClicked(null, null);
        }
        mIntent = null;
        closeWebView();

        String scroll = params.get("scroll");
        String skinType = params.get("skinType");
        // Both branches end the duration event and log the close. The app branch also launches the
        // chosen app with the stored store and activity, and logs the app open first.
        if (close != null) {
            ServiceManager.instance().getAnalytics()
                    .endLogEvent("Application Shelf Usage / Duration", null);
            logAppShelfClose(scroll, skinType);
        } else {
            String id = params.get("id");
            String link = params.get("link");
            String appName = params.get("appName");
            String appNumber = params.get("appNumber");
            String totalappsCount = params.get("totalAppsCount");
            String promoType = params.get("promoBoxType");

            Log.d(TAG, "onReceive appShelf" + " link id: " + id + ", " + "link: " + link + ", appName: " + appName + ", appNumber: " + appNumber + ", scroll: " + scroll);
            AppLauncher launch = new AppLauncher();
            launch.OpenAppImpl(mStore, id, link, mActivity);
            ServiceManager
                    .instance()
                    .getAnalytics()
                    .endLogEvent("Application Shelf Usage / Duration", null);
            logAppOpen(appName, appNumber, totalappsCount, promoType, skinType);
            logAppShelfClose(scroll, skinType);
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links. The trailing separator
     * stops "/data/shelf2/x" from passing for base "/data/shelf". Any resolution failure returns
     * false.
     */
    private static boolean isInsideAppshelfDir(String path) {
        try {
            String basePath = new File(mAppshelfDir + "/").getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return filePath.startsWith(basePath);
        } catch (IOException e) {
            Log.d(TAG, "could not resolve sound file path: " + path);
            return false;
        }
    }

    /**
     * No scroll or skin data reaches a back-key close, so both are logged as "unknown".
     */
    private void closeByBackPress() {
        mClosedByBackButton = true;
        ServiceManager.instance().getAnalytics()
                .endLogEvent("Application Shelf Usage / Duration", null);
        logAppShelfClose("unknown", "unknown");
        closeWebView();
    }

    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }

    /**
     * Does nothing while mIntent is set. runOnUiThread runs the close at once on the UI thread and
     * otherwise posts it. mActivity must already be set by openWebViewWithUrl.
     */
    public void closeWebView() {
        if (mIntent == null) {

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    closeWebViewOnUiThread();
                }
            });
        }
    }

    /**
     * The WebView is removed from its parent before destroy, as WebView requires. onClosed then
     * fires and mDelegate is set to null, so a repeated close does not notify again.
     */
    private void closeWebViewOnUiThread() {
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.setOnKeyListener(null);
            mWebView.setFocusable(false);
            mMainLayer.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        if (mDelegate != null) {
            mDelegate.onClosed(null, null);
            mDelegate = null;
        }
    }

    /**
     * org.json's put with a null value removes the key, so parameters missing from the URL or
     * broadcast are left out of the event.
     */
    private void logAppOpen(String appName, String appNumber,
            String totalappsCount, String promoType, String skinType) {
        try {
            JSONObject params = new JSONObject();
            params.put("App Name", appName);
            params.put("App Number", appNumber);
            params.put("Total Apps Count", totalappsCount);
            params.put("Promo Box Type", promoType);
            params.put("App Shelf Skin Type", skinType);
            ServiceManager
                    .instance()
                    .getAnalytics()
                    .logEvent(
                            3L,
                            "Application Shelf - Open App", params, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void logAppShelfClose(String scroll, String skinType) {
        try {
            JSONObject params = new JSONObject();
            params.put("Scroll", scroll);
            params.put("App Shelf Skin Type", skinType);
            ServiceManager
                    .instance()
                    .getAnalytics()
                    .logEvent(
                            3L,
                            "AppShelf Closed",
                            params, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The processId extra must be a decimal string, or parseInt throws. Only broadcasts from this
     * process are handled. Any action other than the three named ones counts as a close or app
     * choice from WebViewActivity and goes through closeByHtml like the overlay's "appshelf" URL.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        int processId = Integer.parseInt(extras.getString("processId"));
        if (processId == android.os.Process.myPid()) { //call back to the same process

            if (intent.getAction().compareTo("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_SHOW") == 0) {
                mDelegate.onShown(null, null);

            } else if (intent.getAction().compareTo("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_PLAY_SOUND") == 0) {
                String fileName = intent.getExtras().getString("soundFile");
                if(fileName != null && fileName.length() != 0) {
                    String soundPath = mAppshelfDir+"/"+fileName;
                    if(mWebViewDelegate != null && isInsideAppshelfDir(soundPath)) {
                        mWebViewDelegate.onPlaySound(soundPath);
                        
                    }
                }

            } else if (intent.getAction().compareTo("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_START_ANIMATION_ENDED") == 0) {

                if(mWebViewDelegate !=  null) {
                    mWebViewDelegate.onStartAnimationEnded();
                }

            } else {
                // Missing extras become null values; a null "close" sends closeByHtml down the
                // app-launch branch.
                Map<String, String> params = new HashMap<String, String>();

                params.put("close", extras.getString("close"));
                params.put("skinType", extras.getString("skinType"));
                params.put("scroll", extras.getString("scroll"));
                params.put("id", extras.getString("id"));
                params.put("link", extras.getString("link"));
                params.put("appName", extras.getString("appName"));
                params.put("appNumber", extras.getString("appNumber"));
                params.put("totalAppsCount", extras.getString("totalAppsCount"));
                params.put("promoBoxType", extras.getString("promoBoxType"));

                closeByHtml(params);
            }
        }
    }
}
