/*
 * Checks the notification channels that FamilyAlerts creates as a side effect of building a
 * notification. Each kind gets its own name, importance, sound, badge and vibration settings; chat
 * notifications cancel on tap and delivery ones stay ongoing. Two more tests cover a chat channel
 * left under an older id: its user-changed settings carry into the new chat channel, and on one
 * manufacturer's devices chat goes to a separate channel instead.
 */
package org.talsaren.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class FamilyAlertsTest extends AppTest {
    /**
     * Reads the channel back from the system, so null means it was never created.
     */
    private NotificationChannel channel(String id) {
        return FamilyAlerts.manager(app).getNotificationChannel(id);
    }

    @Test public void channelsCarryTheSettingsOfTheirKind() {
        Notification chat = FamilyAlerts.builder(app, FamilyAlerts.CHAT, "Семейный круг", "Новое сообщение").build();
        int icon = chat.getSmallIcon().getResId();
        assertEquals("family_notification", app.getResources().getResourceEntryName(icon));
        assertNotNull(app.getDrawable(icon));
        NotificationChannel messages = channel(FamilyAlerts.CHAT);
        assertEquals("Новые сообщения", messages.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.getImportance());
        // The chat sound is a raw resource of the app package, addressed through an
        // android.resource URI.
        assertEquals(Uri.parse("android.resource://org.talsaren.demo/raw/icq_notification"), messages.getSound());
        assertTrue(messages.canShowBadge());
        // The pattern means no delay, then a single 220 ms buzz.
        assertArrayEquals(new long[] { 0, 220 }, messages.getVibrationPattern());
        assertTrue((chat.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        Notification delivery = FamilyAlerts.builder(app, FamilyAlerts.SERVICE, "Семейный круг", "").build();
        NotificationChannel quiet = channel(FamilyAlerts.SERVICE);
        assertEquals("Фоновая доставка", quiet.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, quiet.getImportance());
        assertFalse(quiet.canShowBadge());
        assertTrue((delivery.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The builder is called only so that it creates the channel; the notification itself is
        // discarded.
        FamilyAlerts.builder(app, FamilyAlerts.LOCATION_SHARING, "", "");
        assertEquals("Передача геопозиции", channel(FamilyAlerts.LOCATION_SHARING).getName());
        FamilyAlerts.builder(app, FamilyAlerts.CALENDAR, "", "");
        NotificationChannel calendar = channel(FamilyAlerts.CALENDAR);
        assertEquals("Календарь", calendar.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calendar.getImportance());
        assertFalse(calendar.canShowBadge());
    }

    private void oldChatChannel() {
        // Simulates a channel that a user has already quietened: low importance, no sound and no
        // badge.
        NotificationChannel old = new NotificationChannel("incoming_messages", "Сообщения", NotificationManager.IMPORTANCE_LOW);
        old.setSound(null, null);
        old.setShowBadge(false);
        FamilyAlerts.manager(app).createNotificationChannel(old);
    }

    @Test public void chatChannelTakesOverTheOldChannelsSettings() {
        oldChatChannel();
        FamilyAlerts.builder(app, FamilyAlerts.CHAT, "", "");
        NotificationChannel messages = channel(FamilyAlerts.CHAT);
        // The new channel keeps the old one's low importance and silence instead of the
        // high-importance defaults checked in the first test.
        assertEquals(NotificationManager.IMPORTANCE_LOW, messages.getImportance());
        assertNull(messages.getSound());
        assertFalse(messages.canShowBadge());
    }

    @Test public void tecnoChatGoesToItsOwnChannel() {
        // The shadowed manufacturer holds for this test only.
        ShadowBuild.setManufacturer("TECNO");
        oldChatChannel();
        Notification chat = FamilyAlerts.builder(app, FamilyAlerts.CHAT, "", "").build();
        assertEquals("incoming_messages_tecno_icq", chat.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel("incoming_messages_tecno_icq").getImportance());
        // On this manufacturer the regular chat channel is never created.
        assertNull(channel(FamilyAlerts.CHAT));
    }
}
