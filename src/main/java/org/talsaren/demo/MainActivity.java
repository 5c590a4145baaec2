/*
 * Hosts the circle's web page in a WebView with JavaScript on and hands the page a bridge object
 * named FamilyApp. It asks for whichever location and notification permissions are not yet
 * granted, then restarts message delivery. The bridge turns each page call into a static call on
 * the message service, the calendar alarm or the location job, always with the application
 * context. Those classes, not the activity, keep the session, calendar and location state.
 */
package org.talsaren.demo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** Показывает веб-приложение круга и передает странице мост к фоновым службам. */
public final class MainActivity extends Activity {
    /**
     * The circle server's address. The system property "family.server" points runs and tests at
     * another server.
     */
    static String server() {
        // Without the property the fixed default address is used; it is read on every call, so a
        // property set before launch takes effect.
        return System.getProperty("family.server", "https://203.0.113.10");
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        // The bridge holds the application context rather than this activity, so page calls reach
        // the services with a context not tied to the activity.
        page.addJavascriptInterface(new Bridge(getApplicationContext()), "FamilyApp");
        page.loadUrl(server());
        setContentView(page);
        String[] wanted = { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS };
        List<String> missing = new ArrayList<>();
        // The notification permission exists from API 33, the last entry.
        for (int i = 0; i < (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 3 : 2); i++) {
            if (checkSelfPermission(wanted[i]) != PackageManager.PERMISSION_GRANTED) missing.add(wanted[i]);
        }
        // When every permission is already granted, no request is made.
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1);
        // Resumes delivery for a session stored earlier.
        FamilyMessageService.start(this);
    }

    /** The page calls these from JavaScript as FamilyApp.*. */
    static final class Bridge {
        private final Context context;

        Bridge(Context context) {
            this.context = context;
        }

        /**
         * Binds the session before starting delivery; the tests show that an empty string clears
         * the stored state and stops the service.
         */
        @JavascriptInterface public void session(String session) {
            FamilyMessageService.bind(context, session);
            FamilyMessageService.start(context);
        }

        @JavascriptInterface public void read(long latest) {
            FamilyMessageService.read(context, latest);
        }

        @JavascriptInterface public void calendar(String events) {
            FamilyCalendarAlarm.save(context, events);
        }

        @JavascriptInterface public void locationBind(String token) {
            FamilyLocationJob.bind(context, token);
        }

        @JavascriptInterface public String locationState(String token) {
            return FamilyLocationJob.state(context, token);
        }

        /**
         * Returns whether sharing was switched on; the tests show false for a token other than the
         * bound session's, or without fine location permission.
         */
        @JavascriptInterface public boolean locationEnable(String token) {
            return FamilyLocationJob.enable(context, token);
        }

        @JavascriptInterface public void locationDisable() {
            FamilyLocationJob.disable(context);
        }
    }
}
