/*
 * Launches MainActivity with a session already stored and only notification permission granted. It
 * checks the page setup and that only the missing location permissions are requested. It also
 * checks that the stored session restarts FamilyMessageService with its foreground notification.
 */
package org.talsaren.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test public void launchShowsTheCircleAndResumesAStoredSession() throws Exception {
        // apply() updates the in-memory preferences at once, so the session is there before
        // launch.
        FamilyAlerts.prefs(app).edit().putString("session", server.openSession()).apply();
        grant(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(MainActivity.server(), shadowOf(web).getLastLoadedUrl());
        // Notification permission was granted, so only the two location permissions are requested.
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Notification delivery = shadowOf(started(FamilyMessageService.class).get()).getLastForegroundNotification();
        assertEquals("Фоновая доставка сообщений включена", text(delivery));
        // A tap returns to the launcher.
        assertEquals(MainActivity.class.getName(), shadowOf(delivery.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
