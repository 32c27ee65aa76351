/*
 * Test harness that drives the real activities under Robolectric against a local PanelServer stub.
 * server() starts the stub lazily and shares it across tests, and saveAccount stores the stub's
 * URL with a chosen password. The splash load and the bridge replies finish on other threads, so
 * next and callback poll the main looper with short sleeps. home chains a saved account through
 * the splash into HomeActivity.
 */
package com.fenvozo.livestore;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.WebBridge;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import panel.PanelServer;

/** Runs the app as it joins itself, against the panel stub started once on a free loopback port. */
final class AppRun {

    static final String USER = "demo";
    static final String PASS = "demo123";
    private static PanelServer server;

    static synchronized String server() throws Exception {
        // Port 0 lets the stub take a free port; synchronized keeps concurrent callers from
        // starting two stubs.
        if (server == null) server = new PanelServer(0);
        return server.url();
    }

    static void saveAccount(String password) throws Exception {
        PreferenceHelper prefs = new PreferenceHelper(RuntimeEnvironment.getApplication());
        prefs.setSharedPreferenceServerUrl(server());
        prefs.setSharedPreferenceUsername(USER);
        prefs.setSharedPreferencePassword(password);
    }

    /** Runs the main looper until the activity starts another one, and returns that intent. */
    static Intent next(Activity activity) throws InterruptedException {
        // Waits at most 400 rounds of 50 ms, about 20 seconds. peek leaves the intent queued so
        // that getNextStartedActivity can take it afterwards.
        for (int i = 0; i < 400 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** The splash with the saved account, then the HomeActivity it opens. */
    static HomeActivity home() throws Exception {
        saveAccount(PASS);
        Intent intent = next(Robolectric.setupActivity(MainActivity.class));
        // HomeActivity is built from the very intent the splash started.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    static WebBridge bridge(WebView view) {
        return (WebBridge) shadowOf(view).getJavascriptInterface("Android");
    }

    /** The string that the bridge last handed to a JS callback of this view, once it has run. */
    static String callback(WebView view, String name) throws Exception {
        String js = null;
        // Waits up to 200 rounds of 25 ms, about 5 seconds, for the last evaluated script to be a
        // call to name; an earlier call to another function keeps it waiting.
        for (int i = 0; i < 200 && (js == null || !js.startsWith(name + "(")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            js = shadowOf(view).getLastEvaluatedJavascript();
            if (js == null || !js.startsWith(name + "(")) Thread.sleep(25);
        }
        assertNotNull(name + " not called", js);
        // Cuts off name( and the trailing ); and reads the single argument as a JSON string: for
        // onX("abc"); the middle "abc" parses as ["abc"] and gives abc. The script must end in );
        // for this to work.
        return new JSONArray("[" + js.substring(name.length() + 1, js.length() - 2) + "]").getString(0);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
