/*
 * Robolectric tests of how MainActivity passes platform events to the game and the publishing
 * services: notifications, the mute alert, recording permissions, orientation, back presses,
 * activity results, pause lengths, the platform app shelf, sign-in and startup screen state. Most
 * tests launch through start, act on the activity or its controller, and then read either mGot,
 * which delegates or overrides installed by the test fill, or matching lines of captured output
 * through lines. ServiceManager, the settings in TestSupport.WithSettings and GoogleSignIn's
 * account carry over between tests, so some tests clear them first or restore them afterwards.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.services.AudioRecorder;
import com.privotec.mobile.services.LocalNotificationReceiver;
import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * JUnit makes a new instance for each test method, so the list starts empty in each test.
     */
    private final List<String> mGot = new ArrayList<>();

    /**
     * Captures output before the launch, so lines() covers the whole launch. setup() runs the
     * activity through create, start and resume, and the final idle runs what the launch posted.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        TestSupport.captureOut();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        TestSupport.idle();
        return c;
    }

    /** What reaches the lifecycle manager's delegates. */
    private void recordLifeCycle() {
        // Registering after start leaves out the launch's own resume, so only the resumes that a
        // test triggers are recorded.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onResume(AppLifeCycleResumeState s) {
                mGot.add(s.name());
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                mGot.add("result " + requestCode);
            }
        });
    }

    @Test
    public void notificationsReachTheGameAndAreClearedAtStart() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A notification posted before launch; the assert after start expects none left.
        nm.notify(9, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        ActivityController<MainActivity> c = start(new Intent().putExtra("notification_id", "n1").putExtra("notification_message", "hi"));
        assertEquals(0, shadowOf(nm).size());

        // An intent without an id and an empty intent must produce no notificationTapped line,
        // since only two are expected below.
        c.newIntent(new Intent().putExtra("notification_message", "no id"));
        c.newIntent(new Intent());
        new LocalNotificationReceiver().onReceive(app, new Intent().putExtra("notification_id", "n2")
                .putExtra("notification_message", "m").putExtra("extra_params", "x"));
        // The launch cleared the first notification, so the only one left is the receiver's, and
        // its tap intent must open MainActivity.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        c.newIntent(tap);
        assertEquals(Arrays.asList("game: LocalNotificationCallback.notificationTapped(n1, hi, null, 1)",
                "game: LocalNotificationCallback.notificationTapped(n2, m, x, 2)"), lines("notificationTapped"));
    }

    @Test
    public void muteAlertButtonsAreLoggedAndDontShowAgainIsStored() throws Exception {
        MainActivity a = start(null).get();
        ServiceManager sm = ServiceManager.instance();
        Field f = ServiceManager.class.getDeclaredField("mAnalytics");
        f.setAccessible(true);
        // Reflection swaps in an analytics service that records the event name and parameters
        // instead of sending them.
        f.set(sm, new AnalyticsImpl(sm.getAppInfo(), new JSONObject(), sm.getAppLifeCycleMgr()) {
            @Override
            public boolean logEvent(long types, String name, JSONObject params, boolean timed) {
                mGot.add(name + params);
                return true;
            }
        });
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // The key is still absent before the second dialog, so the OK button stores nothing;
            // only the negative button writes "0".
            assertNull(a.getSharedPreferences("userData", 0).getString("show_mute_alert", null));
            a.displayMuteAlert("Muted", "Sound is off", "OK", "help", "Never");
            TestSupport.idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            TestSupport.idle();
        }
        assertEquals("0", a.getSharedPreferences("userData", 0).getString("show_mute_alert", null));
        assertEquals(Arrays.asList("Mute Alert{\"Button\":\"OK\"}", "Mute Alert{\"Button\":\"Don't Show Again\"}"), mGot);
    }

    @Test
    public void recorderStartsOnlyWhenEveryPermissionWasGranted() throws Exception {
        MainActivity a = start(null).get();
        Field f = AudioRecorder.class.getDeclaredField("mRecorder");
        f.setAccessible(true);
        int yes = PackageManager.PERMISSION_GRANTED;
        // Three results that must not start recording: one permission denied, empty arrays, and
        // request code 3 with everything granted.
        a.onRequestPermissionsResult(2, new String[] {"a", "b"}, new int[] {yes, PackageManager.PERMISSION_DENIED});
        a.onRequestPermissionsResult(2, new String[0], new int[0]);
        a.onRequestPermissionsResult(3, new String[] {"a"}, new int[] {yes});
        assertNull(f.get(a.audioRecorder));
        // Only request code 2 with every permission granted creates a recorder and sets it
        // recording.
        a.onRequestPermissionsResult(2, new String[] {"a"}, new int[] {yes});
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf((MediaRecorder) f.get(a.audioRecorder)).getState());
    }

    @Test
    public void orientationFollowsConfigAndAutoRotate() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // With auto-rotate off, the activity locks to plain landscape.
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
        MainActivity a = start(null).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 1);
        // The change notification lets the activity's observer switch to sensor landscape without
        // a relaunch.
        cr.notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        TestSupport.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    }

    @Test
    public void backPressGoesToAShowingInterstitialElseToTheActivity() {
        Chartboost.queueInterstitial("levelStart");
        MainActivity a = start(null).get();
        assertTrue(ServiceManager.instance().getLocationMgr().show("levelStart"));
        TestSupport.idle();
        // The first back press goes to the showing interstitial and leaves the activity open; the
        // second one finishes it.
        a.onBackPressed();
        TestSupport.idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void activityResultsGoToWebViewSocialGameAndLifeCycle() {
        MainActivity a = start(null).get();
        recordLifeCycle();
        // Request code 1 closes the web view and does not reach the lifecycle delegates; 1662 is a
        // sign-in result, so the cancelled result reports a failed connection and also reaches the
        // delegates; 5 reaches the delegates only.
        a.onActivityResult(1, Activity.RESULT_OK, null);
        a.onActivityResult(1662, Activity.RESULT_CANCELED, null);
        a.onActivityResult(5, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("result 1662", "result 5"), mGot);
        assertEquals(1, lines("WebViewService.nativeOnWebViewClosed()").size());
        assertEquals(1, lines("SocialGameDelegateWrapper.nativeOnConnectionFailed()").size());
    }

    @Test
    public void pauseLengthGivesResumeNewSessionOrRestart() {
        ActivityController<MainActivity> c = start(null);
        assertEquals(Log.DEBUG, ServiceManager.instance().getLogLevel());
        recordLifeCycle();
        // Pauses of 299 s, 300 s and 1800 s give resume, new session and restart in that order, so
        // 300 s is the first length that starts a new session.
        for (long seconds : new long[] {299, 300, 1800}) {
            c.pause();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            c.resume();
        }
        assertEquals(Arrays.asList("ALCRS_RESUME", "ALCRS_NEW_SESSION", "ALCRS_RESTART_APP"), mGot);
        // A log level set in code stays in force after a launch whose settings ask for verbose.
        ServiceManager.instance().setLogLevel(Log.WARN);
        TestSupport.WithSettings.SETTINGS.put("psdkLogLevel", "verbose");
        Robolectric.buildActivity(TestSupport.WithSettings.class).setup().windowFocusChanged(true);
        TestSupport.WithSettings.SETTINGS.clear();
        assertEquals(Log.WARN, ServiceManager.instance().getLogLevel());
    }

    @Test
    public void platformAppshelfStartsAndLocationsShowWithoutTheGame() {
        // No ServiceManager exists yet when this test runs first, hence the null check.
        if (ServiceManager.instance() != null) {
            ServiceManager.instance().getAppLifeCycleMgr().onPaused();
        }
        // As in a new process: no delegate from the apps launched before.
        ServiceManager.setLocationMgrDelegate(null);
        ServiceManager.setWebViewDelegate(null);
        TestSupport.captureOut();
        // The setting is read during the launch and cleared right after, so no later launch sees
        // it.
        TestSupport.WithSettings.SETTINGS.put("usePlatformAppshelf", "yes");
        MainActivity a = Robolectric.buildActivity(TestSupport.WithSettings.class).setup().windowFocusChanged(true).get();
        TestSupport.WithSettings.SETTINGS.clear();
        TestSupport.idle();
        assertTrue(ServiceManager.instance().getLocationMgr().show("moreGames"));
        TestSupport.idle();
        assertTrue(LocationsTest.web(a) != null);
        // With the delegates cleared, showing a location sends the game no Loc callback.
        assertEquals(new ArrayList<String>(), lines("game: Loc"));
    }

    @Test
    public void socialGameConnectsOnStopAndStartAndTakesTheSignInResult() {
        // Clearing the account makes the launch ask for sign-in; the finally block clears it again
        // for the tests that follow.
        GoogleSignIn.signInAccount(null);
        ActivityController<MainActivity> c = start(null);
        c.pause().stop();
        MainActivity a = c.get();
        // After the stop, a sign-in screen has been started for a result, and its intent is taken
        // here.
        Intent signIn = shadowOf(a).getNextStartedActivityForResult().intent;
        GoogleSignIn.signInAccount(new GoogleSignInAccount("p1"));
        try {
            shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, new Intent());
            // The OK result reports p1 once, and the restart finds the now signed-in account and
            // reports p1 a second time, giving the two lines expected.
            c.start();
        } finally {
            GoogleSignIn.signInAccount(null);
        }
        assertEquals(2, lines("nativeOnConnected(p1)").size());
    }

    @Test
    public void startHidesSystemUiBuildsProgressDialogAndWaitsForSurface() throws Exception {
        MainActivity a = start(null).get();
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masks the flags, so other visibility bits set on the decor view do not affect the match.
        assertEquals(hidden, a.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        // The launch copies the app's style and layout ids into ProgressDialogService's static
        // fields.
        assertEquals(R.style.TransparentProgressDialog, ProgressDialogService.TransparentProgressDialog);
        assertEquals(R.layout.progress_dialog, ProgressDialogService.progress_dialog);

        // waitForSurfaceCreation blocks, so it runs on its own thread while this thread creates
        // the surface.
        Thread waiter = new Thread(a::waitForSurfaceCreation);
        waiter.start();
        ViewGroup frame = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // A proxy GL10 that answers every call with null is enough for onSurfaceCreated without a
        // real GL context.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, args) -> null);
        ((Cocos2dxGLSurfaceView) frame.getChildAt(0)).getRenderer().onSurfaceCreated(gl, null);
        // If the waiter is still blocked after 5 s, the next assert fails instead of the test
        // hanging.
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    /**
     * Returns the trimmed captured lines that contain the text anywhere, in output order.
     */
    private static List<String> lines(String part) {
        List<String> found = new ArrayList<>();
        for (String line : TestSupport.out().split("\n")) {
            if (line.contains(part)) {
                found.add(line.trim());
            }
        }
        return found;
    }
}
