/*
 * Exercises location sharing through the bridge against the circle server. Enabling with a session
 * token starts FamilyLocationService in the foreground, which publishes fixes from the location
 * provider to the server and waits fifteen minutes between them. locationState answers off,
 * paused, on, stopping or restartable from the stored token and sharing state. FamilyLocationJob,
 * scheduled with id 82, reports the end of sharing to the server and asks to retry while the
 * server fails.
 */
package org.talsaren.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowJobService;

public class FamilyLocationTest extends AppTest {
    private MainActivity.Bridge page;
    private String token;

    @Before public void launchWithLocation() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        page = launch();
        token = server.mintToken();
    }

    private ServiceController<FamilyLocationService> share() {
        // Enabling returns true and queues a service start, which started() then runs as the
        // system would.
        assertTrue(page.locationEnable(token));
        return started(FamilyLocationService.class);
    }

    /** Hands the location provider a fix until the app has published one. */
    private Location published() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        // The fix is resent on every poll, so a listener registered after an earlier poll still
        // receives one.
        until(() -> {
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            return server.positions.containsKey(token);
        });
        return fix;
    }

    private ShadowJobService runJob() throws Exception {
        // The job must already be scheduled with id 82 before it is run by hand.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(82));
        FamilyLocationJob job = Robolectric.buildService(FamilyLocationJob.class).create().get();
        // Returning true means the work goes on off the main thread, so the test then waits for
        // the job to report finished.
        assertTrue(job.onStartJob(null));
        until(() -> shadowOf(job).getIsJobFinished());
        return shadowOf(job);
    }

    @Test public void sharingPublishesAFixEveryQuarterHour() throws Exception {
        FamilyLocationService service = share().get();
        assertEquals(7203, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Вы делитесь геопозицией", text(shadowOf(service).getLastForegroundNotification()));
        Location fix = published();
        JSONObject position = server.positions.get(token);
        assertEquals(55.75, position.getDouble("lat"), 0);
        assertEquals(37.62, position.getDouble("lon"), 0);
        assertEquals(12, position.getDouble("accuracy"), 0);
        // The captured time is the fix's own time, not the time of upload.
        assertEquals(fix.getTime(), position.getLong("captured"));
        // After publishing, the only pending main-looper work is the next fix, 15 × 60 000 = 900
        // 000 ms ahead.
        assertEquals(15 * 60_000, nextDelay());
        assertEquals("on", page.locationState(token));
    }

    @Test public void stateEnableAndBindFollowTheStoredSession() {
        String other = server.mintToken();
        assertEquals("off", page.locationState(token));
        // A token with its first character dropped is refused.
        assertFalse(page.locationEnable(token.substring(1)));
        assertTrue(page.locationEnable(token));
        // Enabled with no fix published yet reads paused; any token other than the stored one
        // reads stopping.
        assertEquals("paused", page.locationState(token));
        assertEquals("stopping", page.locationState(other));
        page.locationBind(token);
        assertEquals("paused", page.locationState(token));
        // After binding, enabling another token fails and leaves the bound token restartable.
        assertFalse(page.locationEnable(other));
        assertEquals("restartable", page.locationState(token));
        assertTrue(page.locationEnable(token));
        page.locationBind(other);
        assertEquals("restartable", page.locationState(token));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without fine location permission, enabling returns false.
        assertFalse(page.locationEnable(token));
    }

    @Test public void revokedTokenDropsTheLocalSession() throws Exception {
        server.revoke(token);
        share();
        // A revoked token makes the app drop the stored session, so the state falls to off once
        // the worker thread gets the server's answer.
        until(() -> "off".equals(page.locationState(token)));
    }

    @Test public void lostPermissionDisables() throws Exception {
        share();
        published();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // At the next scheduled fix the missing permission stops the service and leaves sharing
        // restartable.
        advance(nextDelay());
        assertEquals(FamilyLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("restartable", page.locationState(token));
        assertFalse(runJob().getIsRescheduleNeeded());
        // The job leaves an empty sharing value on the server for this token.
        assertEquals("", server.sharing.get(token));
    }

    @Test public void disableStopsSharingAndTheJobClearsIt() throws Exception {
        ServiceController<FamilyLocationService> service = share();
        published();
        page.locationDisable();
        assertEquals(FamilyLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(runJob().getIsRescheduleNeeded());
        assertEquals("", server.sharing.get(token));
        assertEquals("off", page.locationState(token));
    }

    @Test public void jobRetriesWhenTheServerFailsAndSparesANewerGeneration() throws Exception {
        assertTrue(page.locationEnable(token));
        page.locationDisable();
        server.failing = true;
        // While the server fails, the job asks to be rescheduled and the state stays restartable.
        assertTrue(runJob().getIsRescheduleNeeded());
        assertEquals("restartable", page.locationState(token));
        server.failing = false;
        assertTrue(page.locationEnable(token));
        // After a new enable, the job finishes without a retry and leaves the new sharing paused
        // instead of clearing it.
        assertFalse(runJob().getIsRescheduleNeeded());
        assertEquals("paused", page.locationState(token));
    }
}
