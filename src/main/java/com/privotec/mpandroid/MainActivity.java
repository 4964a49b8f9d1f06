/*
 * Hosts the Cocos2d-x game screen: it loads the native libraries, injects platform services and
 * hands each one this activity, then starts the publishing service layer (banners, optional native
 * ads, rewarded ads, social game, app shelf) the first time the window gains focus. onCreate
 * injects services before calling the superclass, picks a stored A/B value for native ads,
 * requests an orientation and watches the auto-rotate setting. initRelativeLayout builds an
 * overlay layout that ads are drawn into, then initPSDK starts ServiceManager and keeps its
 * AppLifeCycleMgr, to which later lifecycle, back and activity-result events are forwarded. Banner
 * and native-ad callbacks share mbSwitchingBanners so that a hide caused by swapping one for the
 * other is not reported to native code as a real hide.
 */
package com.privotec.mpandroid;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.AppLauncherService;
import com.privotec.mobile.acs.services.AppRewardedAdsDelegate;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.EmailComposerService;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.LanguageService;
import com.privotec.mobile.acs.services.LocalNotificationCallback;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.NotificationService;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.TakeScreenShotInterface;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.VideoPlayerService;
import com.privotec.mobile.acs.services.WebViewService;
import com.privotec.mobile.acs.services.XmlService;
import com.privotec.mobile.acs.services.YouTubeServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.AudioManagerService;
import com.privotec.mobile.services.AudioRecorder;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.LocalNotificationReceiver;
import com.privotec.mobile.services.PSDKBannersServiceDelegateJni;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mobile.services.SocialGameDelegateWrapper;
import com.privotec.mobile.services.StartupDelegateImpl;
import com.privotec.mobile.services.WebViewActivity;
import com.privotec.mobile.services.di.DIModule;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.NativeAds;
import com.privotec.publishingsdk.services.NativeAdsDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MainActivity extends Cocos2dxActivity {
    /**
     * Whole-inch thresholds for getDeviceIdiom: under 6 inches is a phone, 6 or 7 is a mini
     * tablet, 8 and above is a tablet.
     */
    public static final int MINI_TABLET_INCHES = 8;
    public static final int PHONE_MAX_INCHES = 6;

    /**
     * onActivityResult matches this code to report that the web view activity has closed.
     */
    public static final int WEBVIEW_ACTIVITY_INTENT_REQUESTCODE = 1;


    /**
     * Taken from ServiceManager in initPSDK and null until then, so each lifecycle forward below
     * checks it for null.
     */
    private AppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * Makes initRelativeLayout run its body once per activity instance, even though
     * onWindowFocusChanged calls it on every focus change.
     */
    private boolean mAdsStarted = false;
    /**
     * Static so the value outlives the instance: onSaveInstanceState sets it and the next onCreate
     * reads and clears it.
     */
    private static boolean mActivityDestroyed = false;       //the way it is implemented only 1 activity can run at one time

    /**
     * Static and set by ServiceManager.start in initPSDK; onStart and onStop skip the social game
     * service while it is still null.
     */
    private static ServiceManager sm;

    static {
        // Runs once when the class is loaded, so every native method is available before any
        // instance is created; the shared C++ runtime is loaded first and the game library last.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("box2d");
        System.loadLibrary("cocos2d");
        System.loadLibrary("lua");
        System.loadLibrary("acs");
        System.loadLibrary("game");
    }

    /**
     * Read in initPSDK to decide whether a native-ads delegate is registered; onCreate sets it
     * from stored preferences or forces it true from configuration.
     */
    Boolean mbWorkingWithNativeAds = false;
    private PSDKBannersServiceDelegateJni mBannerServiceDelegate;
    /**
     * True from the moment code swaps between a banner and a native ad until the next shown
     * callback; while it is true, hide callbacks are not passed on to native code.
     */
    boolean mbSwitchingBanners = false;

    /**
     * True from the end of onResume until the start of onPause.
     */
    private boolean mIsForeground = false;

    @Override
    public  boolean isForeground(){
        return mIsForeground;
    }

    @Override
    protected boolean isAppInBackGround() {
        if (!isForeground())
            return true;

        return false;
    }


    /**
     * The Handler is created on the thread that constructs the activity, so onChange runs there;
     * it fires when the user toggles auto-rotate and reapplies the requested orientation. onCreate
     * registers it and onDestroy unregisters it.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            setOrientation();
        }
    };

    /**
     * applicationState is 1 when called from onCreate for the launch intent and 2 from
     * onNewIntent. Only intents whose extras carry a notification_id are forwarded; any other
     * intent is ignored, and exceptions are printed and swallowed.
     */
    @Override
    public void handleNotification(Intent intent,int applicationState){
        if (intent != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String uid = extras.getString("notification_id");
                    if(uid != null){
                        String extraParams = extras.getString("extra_params");
                        String body = extras.getString("notification_message");
                        // A new callback object is created for each tapped notification.
                        LocalNotificationCallback callback = new LocalNotificationCallback();
                        callback.notificationTapped(uid, body, extraParams, applicationState);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNotification(intent , 2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration done in onCreate, so the observer does not outlive this
        // activity.
        getContentResolver().unregisterContentObserver(rotationObserver);
        if(mAppLifeCycleMgr != null)
            mAppLifeCycleMgr.onDestroy();
    }

    /**
     * These injected fields are filled by injectMembers in onCreate and stay null before that
     * call.
     */
    @Inject
    AppLauncherService appLauncherService;

    @Inject
    EmailComposerService mailService;

    @Inject
    UtilsService mUtilsService;

    @Inject
    AudioRecorder audioRecorder;

    @Inject
    AudioManagerService audioManagerService;

    @Inject
    ConfigurationService configurationService;

    @Inject
    LanguageService languageService;

    @Inject
    CameraService cameraService;

    @Inject
    WebViewService webViewService;

    @Inject
    LocalNotificationService mLocalNotificationService;

    @Inject
    KeyValueStorage mKeyValueStorage;

    @Inject
    YouTubeServiceBridge mYouTubeBridge;

    @Inject
    AnalyticsService analyticsService;

    @Inject
    NotificationService notificationService;

    @Inject
    ApplicationService applicationService;

    @Inject
    S3Service s3Service;

    @Inject
    VideoPlayerService videoPlayerService;

    @Inject
    PSDKBannersServiceWrapper mBannerService;

    @Inject
    ProgressDialogService mProgressDialog;

    @Inject
    UserDataService userDataService;

    @Inject
    RepositoryService mRepositoryService;

    private RelativeLayout mRelativeLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The module gets the application context, not the activity, so services created here
            // do not hold the activity; each one receives it through the setMainActivity calls
            // below.
            Injector injector = DI.createInjector(new DIModule(this.getApplicationContext()));
            injector.injectMembers(this);
        }
        catch (Exception e) {
            if(LOG_ENABLE)
                System.out.println("MainActivity - Injector failed.");
        }

        // Each service is given this activity before the engine's super.onCreate runs.
        appLauncherService.setMainActivity(this);
        mailService.setMainActivity(this);
        cameraService.setMainActivity(this);
        audioRecorder.setMainActivity(this);
        audioManagerService.setMainActivity(this);
        webViewService.setMainActivity(this);
        webViewService.setWebViewActivityClass(WebViewActivity.class);
        mLocalNotificationService.setMainActivity(this);
        mLocalNotificationService.setLocalNotificationReceiverClass(LocalNotificationReceiver.class);
        LocalNotificationReceiver.setMainActivity(this);
        // Clears every pending local notification on each creation of the activity.
        mLocalNotificationService.removeAllNotification();
        XmlService.setMainActivity(this);
        mKeyValueStorage.setMainActivity(this);
        configurationService.setMainActivity(this);
        mUtilsService.setMainActivity(this);
        mRepositoryService.setMainActivity(this);
        mYouTubeBridge.setActivity(this);
        s3Service.setMainActivity(this);

        // mGLSurfaceView, which is cast and used below, is only read after this call.
        super.onCreate(savedInstanceState);

        // Extra native libraries are loaded after the engine libraries from the static block.
        loadMiniGames();

        // Resource ids are looked up by name at runtime; getIdentifier returns 0 when no resource
        // of that name and type exists.
        ProgressDialogService.TransparentProgressDialog = getResources().getIdentifier("TransparentProgressDialog", "style",
                getPackageName());
        ProgressDialogService.progress_dialog =  getResources().getIdentifier("progress_dialog", "layout",
                getPackageName());

        configurationService.setHandler(mHandler);

        // The random value is only a fallback for the first run: once it is committed below, later
        // launches read the stored value. Example: the first launch draws true and stores it, so
        // every later launch also reads true.
        boolean defaultValBool = new Random().nextBoolean();
        Log.d("jordan", "defaultValBool: " + defaultValBool);
        SharedPreferences prefs = getSharedPreferences("nativeAds", Context.MODE_PRIVATE);
        if(prefs != null){
            mbWorkingWithNativeAds = prefs.getBoolean("nativeAdsABTest", defaultValBool);
        }
        else{
            mbWorkingWithNativeAds = defaultValBool;
        }

        Log.d("jordan", "mbWorkingWithNativeAds: " + mbWorkingWithNativeAds);

        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putBoolean("nativeAdsABTest", mbWorkingWithNativeAds);

        // commit writes synchronously, so the value is on disk before startup continues.
        prefsEditor.commit();

        // The configuration override forces native ads on without writing to preferences, so the
        // stored A/B value still applies if the flag is later removed.
        String disableNativeAdsABTesting = this.configurationService.get("disableNativeAdsABTesting");
        if(disableNativeAdsABTesting != null && disableNativeAdsABTesting.compareTo("yes") == 0){
            Log.d("MainActivity", "Disable ABTesting will work with Native Ads");
            mbWorkingWithNativeAds = true;
        }

        // The engine's renderer is handed to the mail service as its screenshot source;
        // waitForSurfaceCreation uses the same object.
        mailService.setScreenShotInterface(((Cocos2dxGLSurfaceView)mGLSurfaceView).getRenderer());
        // Hardware volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.setOrientation();
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor
                (android.provider.Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);

        // Recreation path: when onSaveInstanceState ran for an earlier instance, the flag is
        // cleared and the overlay and ads are set up at once instead of waiting for focus.
        // mAdsStarted is false on a new instance, so initRelativeLayout runs its body here.
        if (mActivityDestroyed) {
            mActivityDestroyed = false;
            initRelativeLayout();
            handleAds();
        }

        // 1 marks a notification that launched the activity.
        handleNotification(this.getIntent(), 1);

        mProgressDialog.initService(this);


        mUtilsService.hideSystemUI(getWindow());
    }

    @Override
    public void setOrientation(){
        int screenRotationAllowed;
        screenRotationAllowed =  android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);

        if(configurationService.isLandscapeOrientation()){

            if(screenRotationAllowed == 1)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else{
            if(screenRotationAllowed == 1)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Blocks the calling thread until the renderer has a GL context. It checks and waits while
     * holding the renderer's monitor, so it returns only after a notify on that same object or an
     * interrupt; if the GL context already exists it returns at once.
     */
    public void waitForSurfaceCreation(){
        TakeScreenShotInterface screenShot = ((Cocos2dxGLSurfaceView)mGLSurfaceView).getRenderer();
        synchronized (screenShot){
            if(screenShot.getGL() == null){
                try {
                    screenShot.wait();
                } catch (InterruptedException e) {
                    if(LOG_ENABLE)
                        System.out.println("waitForSurfaceCreation failed to wait, InterruptedException: " + e.getMessage());
                }
            }
        }

    }


    /**
     * Only request code 2 is handled; when permissions are granted, audio recording starts, and
     * any exception from that start is rethrown unchecked.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if ( PermissionsManager.getInstance().hasGranted(grantResults)) {
                    Log.d("ImagePickerActivity", "we got permissions for: = " + requestCode);
                    try {
                        audioRecorder.startAfterPermissions();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start closes any open web view and hides the system bars again.
        webViewService.closeWebView();
        mUtilsService.hideSystemUI(getWindow());

        // sm is null until initPSDK has run for the first time.
        if(sm != null){
            SocialGameService socialgame = sm.getSocialGameService();
            if(socialgame != null){
                socialgame.connect();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if(sm != null){
            SocialGameService socialgame = sm.getSocialGameService();
            if(socialgame != null){
                socialgame.connect();
            }
        }

        // The lifecycle manager hears about onStop after the superclass has handled it.
        if(mAppLifeCycleMgr != null)
            mAppLifeCycleMgr.onStop();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The next onCreate in this process then takes the recreation path.
        mActivityDestroyed = true;
    }

    @Override
    public void onBackPressed() {

        // The lifecycle manager gets the back press first; when it returns true, the default back
        // behaviour is skipped.
        if (mAppLifeCycleMgr == null || !mAppLifeCycleMgr.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // System bars are hidden before the engine's surface view is created.
        mUtilsService.hideSystemUI(getWindow());
        return super.onCreateView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            mUtilsService.hideSystemUI(getWindow());
        }

        // Runs on every focus change, gaining or losing; initRelativeLayout ignores every call
        // after its first.
        initRelativeLayout();
    }

    /**
     * Adds a full-screen RelativeLayout as the last child of the engine's frame layout, so it is
     * drawn above the game view. It has to exist before initPSDK because the banner and native-ad
     * delegates are registered with it, and it also becomes the video bridge's container.
     */
    private void initRelativeLayout() {
        if(mAdsStarted == false) {
            mAdsStarted = true;
            mRelativeLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            mRelativeLayout.setLayoutParams(rlParams);
            mFramelayout.addView(mRelativeLayout);
            mYouTubeBridge.setRelativeLayout(mRelativeLayout);
            initPSDK();
            // The device idiom is derived from the physical screen diagonal, reported with the
            // model and OS release.
            analyticsService.logEventWithParam3 (AnalyticsService.FLURRY_EVENT_DEVICE_INFO, AnalyticsService.FLURRY_PARAM_DEVICE_IDIOM, getDeviceIdiom(), AnalyticsService.FLURRY_PARAM_DEVICE_MODEL, Build.MODEL, AnalyticsService.FLURRY_PARAM_DEVICE_SYSTEM_VERSION, Build.VERSION.RELEASE, false);
            super.initAds();
        }
    }

    /**
     * Banner callbacks go to native code through the JNI delegate. onBannerShown clears the swap
     * flag, and onBannerHidden is suppressed while a native ad fills the "banners" placement or a
     * swap is in progress.
     */
    private void initBannerService(){
        mBannerServiceDelegate = new PSDKBannersServiceDelegateJni();
        ServiceManager.setBannersDelegateAndLayout(mRelativeLayout, new BannersDelegate() {
            @Override
            public void onBannerShown() {
                mbSwitchingBanners = false;
                mBannerServiceDelegate.onBannerShown();
            }

            @Override
            public void onBannerHidden() {
                // only report when native ads are not showing instead and no switch is in progress
                if((ServiceManager.instance().getNativeAds() == null || !ServiceManager.instance().getNativeAds().isVisible("banners")) && !mbSwitchingBanners)
                {
                    mBannerServiceDelegate.onBannerHidden();
                }
            }

            @Override
            public void onBannerFailed() {

                mBannerServiceDelegate.onBannerFailed();
            }

            @Override
            public void onBannerConfigurationUpdate() {
                mBannerServiceDelegate.onBannerConfigurationUpdate();
            }
        });

        // The banner service is initialised only after its delegate and layout are registered.
        mBannerService.init(this);
    }

    /**
     * Every delegate is set through static ServiceManager setters before ServiceManager.start is
     * called below.
     */
    private void initPSDK(){

        initPSDKAppShelfService();
        initBannerService();
        ServiceManager.setRewardedAdsDelegate(new AppRewardedAdsDelegate(this));
        ServiceManager.setSocialGameDelegate(new SocialGameDelegateWrapper());

        if(mbWorkingWithNativeAds)
        {
            Log.d("MainActivity", "Working with Native Ads");
            ServiceManager.setNativeAdsDelegateAndLayout(new NativeAdsDelegate() {
                @Override
                public void onAdReady(String placement) {
                    // Swap to a native ad: when one is ready and a banner is on screen, the flag
                    // is set, the banner hidden and the native ad shown. Trace: flag true,
                    // b.hide(), onBannerHidden sees the flag and stays silent, then onShown clears
                    // it and reports shown.
                    Banners b = ServiceManager.instance().getBanners();
                    NativeAds nativeAds = ServiceManager.instance().getNativeAds();
                    if(nativeAds != null && b != null && b.isShown()){
                        mbSwitchingBanners = true;
                        b.hide();
                        nativeAds.show("banners");
                    }
                }
                @Override
                public void onAdFailed(String placement) {
                    // Reverse swap: if the native ad in the "banners" placement fails while
                    // visible, it is hidden and the banner shown again, with the flag muting the
                    // hide.
                    Banners b = ServiceManager.instance().getBanners();
                    NativeAds nativeAds = ServiceManager.instance().getNativeAds();
                    if(nativeAds != null && b != null && nativeAds.isVisible("banners")){
                        mbSwitchingBanners = true;
                        nativeAds.hide("banners");
                        b.show();
                    }
                }

                @Override
                public void onShown(String placement) {
                    // A native ad counts as a banner being shown for native code.
                    mbSwitchingBanners = false;
                    mBannerServiceDelegate.onBannerShown();
                }

                @Override
                public void onClosed(String placement) {
                    // A closed native ad is reported as a hidden banner only when no banner is
                    // showing and no swap is in progress.
                    Banners b = ServiceManager.instance().getBanners();
                    if(b != null && !b.isShown() && !mbSwitchingBanners){
                        mBannerServiceDelegate.onBannerHidden();
                    }
                }
            }, mRelativeLayout);
        }
        else{
            Log.d("MainActivity", "Working without Native Ads");
        }

        // initialize PSDK
        sm = ServiceManager.start(this, new StartupDelegateImpl(this), languageService.getPreferredLanguage());

        // The log level must be an integer string; a value that does not parse is ignored and the
        // default level stays.
        String psdkLogLevel = configurationService.get("psdkLogLevel");
        if (null != psdkLogLevel && !psdkLogLevel.isEmpty())
        {
            try
            {
                sm.setLogLevel(Integer.parseInt(psdkLogLevel));
            }
            catch(java.lang.NumberFormatException e)
            {

            }
        }

        mAppLifeCycleMgr = sm.getAppLifeCycleMgr();

        // Restart delay defaults to 3600 seconds; the configured value is in minutes and is
        // converted, so "30" gives 1800.
        float rTime = 60 * 60;
        String restartTime = configurationService.get("pauseMinutesBeforeRestart");

        if (null != restartTime && !restartTime.isEmpty()) {
            rTime = Float.parseFloat(restartTime);
            rTime *= 60;
        }

        // New-session delay defaults to 300 seconds and is configured directly in seconds; the
        // long casts below drop fractions, so "2.5" becomes 2.
        float sTime = 5 * 60;
        String sessionTime = configurationService.get("pauseSecondsBeforeNewSession");

        if (null != sessionTime && !sessionTime.isEmpty()) {
            sTime = Float.parseFloat(sessionTime);
        }

        mAppLifeCycleMgr.setConfigParams((long) sTime, (long) rTime);

        // On the focus path this runs after the activity's own onResume, which saw a null manager,
        // so the manager is resumed here.
        mAppLifeCycleMgr.onResume();
    }

    private void initPSDKAppShelfService(){
        // Skipped entirely when usePlatformAppshelf is "yes". appshelfLocations has the form
        // "name=id,name=id", and each comma-separated entry is split at "=" into key and value.
        String usePlatformAppshelf = configurationService.get("usePlatformAppshelf");
        if(usePlatformAppshelf == null || usePlatformAppshelf.compareTo("yes") != 0) {
            String sLocations = configurationService.get("appshelfLocations");
            if(null != sLocations && !sLocations.isEmpty()) {
                String[] arrLocations = sLocations.split(",");
                Map<String, String> locations = new HashMap<String, String>(arrLocations.length);
                for (String s : arrLocations) {
                    String[] locationAndId = s.split("=");
                    locations.put(locationAndId[0], locationAndId[1]);
                }

            }

            // The app shelf web view plays sounds through the engine's audio helper and reports
            // the end of its start animation to native code.
            ServiceManager.setWebViewDelegate(new WebViewDelegate() {
                @Override
                public void onPlaySound(String soundFilePath) {
                    Cocos2dxHelper.playEffectWithPitch(soundFilePath, 1.0f, 0f, 1f, 1);
                    System.out.println("please play me: " + soundFilePath);
                }

                @Override
                public void onStartAnimationEnded() {
                        ActionUtilsWrapperJni actionUtils = new ActionUtilsWrapperJni();
                        actionUtils.onAppshelfStartAnimationEnded();
                }

            });

            // The location bridge gets this activity and is registered as the location manager
            // delegate.
            LocationMgrServiceBridge locationMgrDelegate = new LocationMgrServiceBridge();
            locationMgrDelegate.setMainActivity(this);
            ServiceManager.setLocationMgrDelegate(locationMgrDelegate);
        }
    }

    @Override
    public void onAppshelfClosed() {
        // State 0 when the app shelf was closed with the back button, 1 for any other close.
        if(ServiceManager.instance().getLocationMgr().isClosedByBackButton()){
            setState(0);
        }else{
            setState(1);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the superclass pauses, so isAppInBackGround reports true for the rest of
        // the pause.
        mIsForeground = false;
        if(mAppLifeCycleMgr != null)
            mAppLifeCycleMgr.onPaused();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The manager resumes after the superclass; the foreground flag is set only after that,
        // then the video URL is reloaded.
        super.onResume();
        if(mAppLifeCycleMgr != null)
            mAppLifeCycleMgr.onResume();

        mIsForeground = true;

        if(mYouTubeBridge != null)
            mYouTubeBridge.reloadYouTubeUrl();
    }

    /**
     * Loads every regular file in the app's native library directory whose name starts with
     * libMG_; if that path is not a directory, nothing is loaded. The load order follows
     * listFiles, which guarantees no order.
     */
    private void loadMiniGames() {

        String libraryPath = getContext().getApplicationInfo().dataDir + "/lib";

        File ff = new File(libraryPath);

        if(ff.isDirectory()){

            File directory = new File(libraryPath);
            // get all the files from a directory
            File[] fList = directory.listFiles();
            for (File file : fList) {
                if (file.isFile() && file.getName().startsWith( "libMG_")) {
                    System.load(file.getAbsolutePath());
                }
            }
        }

    }

    /**
     * Diagonal in inches from pixel size over dpi on each axis, truncated. Example: 1080x1920 at
     * 480 dpi gives 2.25 and 4 inches, sqrt(5.0625+16)=4.59, so 4.
     */
    private int getScreenInches() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);

        double screenInches = Math.sqrt(x+y);

        return (int)screenInches;
    }

    /**
     * Example: 4 inches gives phone, 7 gives mini tablet, 10 gives tablet.
     */
    private String getDeviceIdiom(){
        String s = null;
        int screenInches = getScreenInches();
        if (screenInches < PHONE_MAX_INCHES) {
            s = AnalyticsService.FLURRY_VALUE_DEVICE_IDIOM_PHONE;
        }
        else {
            if (screenInches < MINI_TABLET_INCHES) {
                s = AnalyticsService.FLURRY_VALUE_DEVICE_IDIOM_MINI_TABLET;
            }
            else {
                s = AnalyticsService.FLURRY_VALUE_DEVICE_IDIOM_TABLET;
            }
        }
        return s;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This local shadows the static field and is read from ServiceManager.instance(). Code 1
        // only reports the web view closed and skips the superclass; 1661 to 1663 go to the social
        // game service and lifecycle manager; any other code goes to the lifecycle manager and
        // then the superclass.
        ServiceManager sm = ServiceManager.instance();
        if(requestCode == WEBVIEW_ACTIVITY_INTENT_REQUESTCODE){
            webViewService.onWebViewClosed();
        }else if(requestCode == 1661 ||
                requestCode == 1662 ||
                requestCode == 1663) {
            // social game service request codes

            if(sm != null){
                SocialGameService socialgame = sm.getSocialGameService();
                if(socialgame != null){
                    socialgame.onActivityResult(requestCode ,resultCode ,data);
                }

                if(sm.getAppLifeCycleMgr() != null)
                    sm.getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
            }
        }else{
            if(sm != null && sm.getAppLifeCycleMgr() != null)
                sm.getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The dialog is built on the UI thread through runOnUiThread, so this can be called from
     * another thread. OK logs its button; "don't show again" stores show_mute_alert as "0", saves,
     * and logs. Dismissing without a button does not call the listener, so nothing is logged.
     */
    public void displayMuteAlert(final String title, final String message , final String oK , final String help, final String dontShowAgain){
        final MainActivity activity = this;
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try{
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String buttonName = null;
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    buttonName = AnalyticsService.FLURRY_VALUE_MUTE_ALERT_BUTTON_OK;
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    userDataService.put("show_mute_alert", "0");
                                    userDataService.save();
                                    buttonName = AnalyticsService.FLURRY_VALUE_MUTE_ALERT_BUTTON_DONT_SHOW_AGAIN;
                                    break;
                            }
                            if (buttonName != null)
                                analyticsService.logEventWithParam (AnalyticsService.FLURRY_EVENT_MUTE_ALERT, AnalyticsService.FLURRY_PARAM_MUTE_ALERT_BUTTON, buttonName, false);
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(oK, dialogClickListener)
                            .setNegativeButton(dontShowAgain, dialogClickListener).show();
                }catch(Exception e) {
                    System.out.println("mainActivity - displayMuteAlert failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Null until initRelativeLayout has run.
     */
    public RelativeLayout getRelativeLayout(){
        return mRelativeLayout;
    }


}
