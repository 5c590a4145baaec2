/*
 * Tests message delivery. FamilyMessageService polls the server every 5 s for the session, keeps
 * read and notified marks in the FamilyAlerts preferences, and posts one chat notification, id
 * 7201, for messages past those marks, backing off while the server fails. Other tests cover
 * clearing on an empty session, the notification permission gate and the page's read calls. The
 * push path through FamilyPushService accepts a payload only when it names this session by its
 * SHA-256 hash and carries a numeric id.
 */
package org.talsaren.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagesTest extends AppTest {
    private MainActivity.Bridge page;
    private String session;

    @Before public void signIn() {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        page = launch();
        session = server.openSession();
    }

    private SharedPreferences prefs() {
        return FamilyAlerts.prefs(app);
    }

    private void cancelChat() {
        FamilyAlerts.manager(app).cancel(7201);
    }

    @Test public void deliversEachNewMessageOnceAfterTheBaseline() throws Exception {
        server.addMessage(session);
        // The message added before binding sets the baseline: it counts as read and shows nothing.
        page.session(session);
        assertEquals(7200, shadowOf(started(FamilyMessageService.class).get()).getLastForegroundNotificationId());
        // The first poll is done and the next one is 5000 ms away.
        assertEquals(5000, nextDelay());
        // The read mark is 1, matching the single message present at binding.
        assertEquals(1, prefs().getLong("read", -1));
        assertNull(shown(7201));
        server.addMessage(session);
        advance(5000);
        nextDelay();
        assertEquals("Новое сообщение", text(shown(7201)));
        cancelChat();
        advance(5000);
        nextDelay();
        // With nothing new, a cancelled notification is not brought back by the next poll.
        assertNull(shown(7201));
        server.addMessage(session);
        advance(5000);
        nextDelay();
        // The count covers both messages past the read mark, not just the newest.
        assertEquals("Непрочитанных сообщений: 2", text(shown(7201)));
    }

    @Test public void backsOffWhileTheServerFailsAndResumes() throws Exception {
        page.session(session);
        started(FamilyMessageService.class);
        nextDelay();
        server.failing = true;
        advance(5000);
        // Each failure doubles the wait: 5000, then 10000, then 20000 ms.
        assertEquals(10000, nextDelay());
        advance(10000);
        assertEquals(20000, nextDelay());
        server.failing = false;
        server.addMessage(session);
        advance(20000);
        // One successful poll sets the interval back to 5000 ms.
        assertEquals(5000, nextDelay());
        assertNotNull(shown(7201));
    }

    @Test public void emptySessionClearsEverythingAndStopsDelivery() throws Exception {
        page.session(session);
        page.calendar("[{\"date\":\"2099-01-01\"}]");
        // Posts a chat notification directly, so the test can see the empty session cancel it.
        FamilyMessageService.showIncoming(app, 5, 1);
        shadowOf(app).clearStartedServices();
        page.session("");
        // An empty session resets read to -1 and removes the notified mark, the calendar events,
        // the chat notification and the calendar alarm.
        assertEquals(-1, prefs().getLong("read", 0));
        assertFalse(prefs().contains("notified"));
        assertFalse(prefs().contains("events"));
        assertNull(shown(7201));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals(FamilyMessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A start without a session stops at once.
        assertTrue(shadowOf(started(FamilyMessageService.class).get()).isStoppedBySelf());
    }

    @Test public void nothingStartsWithoutNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app).clearStartedServices();
        page.session(session);
        // Without notification permission, binding starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void readMarkMovesForwardAndClearsOnceAllNotifiedIsRead() {
        page.session(session);
        page.read(3);
        FamilyMessageService.showIncoming(app, 5, 2);
        page.read(4);
        assertNotNull(shown(7201));
        // A lower value is ignored: the read mark only moves forward.
        page.read(2);
        assertEquals(4, prefs().getLong("read", 0));
        page.read(5);
        // Reading up to 5 covers everything notified, so the notification is cancelled; reading up
        // to 4 had left it shown.
        assertNull(shown(7201));
    }

    @Test public void pushTokenReachesTheServerWithTheSession() throws Exception {
        page.session(session);
        String[] token = new String[1];
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(issued -> token[0] = issued);
        // The token reaches the server from a worker thread, so the test polls until it arrives.
        until(() -> token[0].equals(server.pushTokens.get(session)));
        Robolectric.buildService(FamilyPushService.class).create().get().onNewToken("renewed");
        until(() -> "renewed".equals(server.pushTokens.get(session)));
    }

    private static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        // Formats the digest as 64 zero-padded lower-case hex digits, the form the push payload
        // carries.
        return String.format("%064x", new BigInteger(1, digest));
    }

    @Test public void pushForThisSessionShowsOncePerIdAndOthersAreDropped() throws Exception {
        page.session(session);
        FamilyPushService push = Robolectric.buildService(FamilyPushService.class).create().get();
        String own = sha256(session);
        for (Map<String, String> dropped : List.of(Map.of("recipient", sha256(server.openSession()), "id", "7"),
                Map.of("id", "7"), Map.of("recipient", own), Map.of("recipient", own, "id", "seven"))) {
            push.onMessageReceived(new RemoteMessage(dropped));
            // An always-true condition idles the main looper once, so any work the push posted has
            // run before the check.
            until(() -> true);
            assertNull(shown(7201));
        }
        push.onMessageReceived(new RemoteMessage(Map.of("recipient", own, "id", "7")));
        until(() -> shown(7201) != null);
        assertEquals("Новое сообщение", text(shown(7201)));
        cancelChat();
        push.onMessageReceived(new RemoteMessage(Map.of("recipient", own, "id", "7")));
        until(() -> true);
        // An id already shown once is not shown again, even when posted directly through
        // showIncoming.
        FamilyMessageService.showIncoming(app, 7, 1);
        assertNull(shown(7201));
    }
}
