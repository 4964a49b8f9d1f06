package com.privotec.mpandroid;

import android.os.Looper;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.publishingsdk.core.ServiceManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the app's start, the lines the game and engine print, and the loopback server the configs name. */
public class TestSupport {
    /**
     * Kept so that every capture wraps the real console rather than an earlier wrapper.
     */
    private static final PrintStream ORIGINAL_OUT = System.out;
    private static ByteArrayOutputStream sCaptured;

    /** Request path + "\n" + body, in arrival order. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /** Path to "status body"; a path without an answer gets 404. */
    public static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    private static HttpServer sServer;

    /** MainActivity as Android starts it (create, start, resume, window focus), with the native-ads group given. */
    public static MainActivity launch(boolean nativeAdsGroup) {
        if (ServiceManager.instance() != null) {
            // The app launched before stops its timers, as a pause does, so none of them reaches this launch.
            ServiceManager.instance().getAppLifeCycleMgr().onPaused();
        }
        // commit writes the group synchronously, before the activity is built and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("nativeAds", 0).edit().putBoolean("nativeAdsABTest", nativeAdsGroup).commit();
        // Window focus is what starts the services, so setup alone is not enough.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** MainActivity whose settings from assets/configuration.json are overridden by SETTINGS. */
    public static class WithSettings extends MainActivity {
        public static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

        /**
         * Guice injects methods after fields, so this replaces the configurationService that was
         * injected.
         */
        @Inject
        void overrideSettings() {
            configurationService = new ConfigurationService() {
                @Override
                public String get(String key) {
                    // Keys missing from SETTINGS fall back to the normal lookup.
                    return SETTINGS.containsKey(key) ? SETTINGS.get(key) : super.get(key);
                }
            };
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts copying System.out, where the game's and the engine's stand-ins print each call. */
    public static void captureOut() {
        sCaptured = new ByteArrayOutputStream();
        final PrintStream copy = new PrintStream(sCaptured, true);
        // Only println(String) is copied; the other print overloads reach the console only.
        System.setOut(new PrintStream(ORIGINAL_OUT, true) {
            @Override
            public void println(String line) {
                super.println(line);
                copy.println(line);
            }
        });
    }

    public static String out() {
        // Empty until captureOut has run once.
        return sCaptured == null ? "" : sCaptured.toString();
    }

    /** The loopback server on the port that assets/psdk/config.json names; requests and answers start empty. */
    public static void startServer() throws IOException {
        REQUESTS.clear();
        ANSWERS.clear();
        if (sServer != null) {
            return;
        }
        // The port is fixed and the server is static, so one server serves every test in the JVM;
        // creating it again would fail on the bound port.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        sServer.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The full URI, query included, is recorded, e.g. "/config?lang=fr".
            REQUESTS.add(exchange.getRequestURI() + "\n" + body);
            // Answers are looked up by path only, so "/config" also answers "/config?lang=fr".
            String answer = ANSWERS.getOrDefault(exchange.getRequestURI().getPath(), "404 {}");
            // An answer is a three-digit status, a space, then the body. "200 {\"offer\":1}" gives
            // status 200 with body {"offer":1}, and the fallback gives 404 with {}.
            byte[] bytes = answer.substring(4).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        sServer.start();
    }
}
