/*
 * Drives FamilyCalendarAlarm through the page bridge. The page hands over a JSON array of dated
 * events, and the app schedules an alarm for 09:00 on the next day that has events. Ringing that
 * alarm posts a notification listing today's events and then sets the following alarm. Further
 * tests cover invalid dates, unchanged input and an alarm that survives when notifications are
 * denied.
 */
package org.talsaren.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class FamilyCalendarAlarmTest extends AppTest {
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity.Bridge page;

    /** Runs in a zone where it is now past noon, so that today's 09:00 has come. */
    @Before public void launchAtNoon() {
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // At 03:00 UTC the offset is (12 − 3) h = +9 h, so local time is 12:00; at 20:00 UTC it is
        // −8 h. Either way it is within noon's hour locally.
        TimeZone.setDefault(new SimpleTimeZone((12 - hour) * 3_600_000, "noon"));
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // The app is launched only after the zone change, so it sees the noon zone.
        page = launch();
    }

    @After public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static Calendar day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        return day;
    }

    private static String event(int offset, String title) {
        // %tF formats the day as year-month-day; a null title leaves the title key out of the
        // object.
        return String.format("{\"date\":\"%tF\"%s}", day(offset), title == null ? "" : ",\"title\":\"" + title + "\"");
    }

    private static long nineOn(int offset) {
        Calendar nine = day(offset);
        // Rebuilds the day at 09:00:00.000 local time, the trigger time the app is expected to
        // pick.
        nine.set(nine.get(Calendar.YEAR), nine.get(Calendar.MONTH), nine.get(Calendar.DAY_OF_MONTH), 9, 0, 0);
        nine.set(Calendar.MILLISECOND, 0);
        return nine.getTimeInMillis();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    /** Delivers the alarm's broadcast as the host does. */
    private void ring() {
        PendingIntent reminder = alarm().operation;
        // The shadow alarm manager does not fire alarms, so the intent saved in the alarm's
        // PendingIntent is handed straight to the receiver.
        new FamilyCalendarAlarm().onReceive(app, shadowOf(reminder).getSavedIntent());
    }

    @Test public void remindsOfTodaysEventsAndSetsTheNextAlarm() {
        page.calendar("[" + event(2, "Театр") + "," + event(1, "Ужин") + "," + event(0, "Обед") + ","
                + event(0, null) + "," + event(-1, "Вчера") + "]");
        // At noon today's 09:00 has passed, so the first alarm is tomorrow's, the earliest future
        // day among the events.
        assertEquals(nineOn(1), alarm().getTriggerAtMs());
        ring();
        Notification today = shown(7202);
        assertEquals("Сегодня в календаре", today.extras.getString(Notification.EXTRA_TITLE));
        // Only today's two events appear, one per line; the event without a title shows as
        // Событие.
        assertEquals("Обед\nСобытие", text(today));
        assertEquals(nineOn(1), alarm().getTriggerAtMs());
    }

    @Test public void badDatesAndUnreadableEventsAreSkipped() {
        int year = day(0).get(Calendar.YEAR) + 1;
        // February 30 of next year and the word soon do not parse, leaving only the event three
        // days ahead.
        String events = "[{\"date\":\"" + year + "-02-30\"},{\"date\":\"soon\"}," + event(3, null) + "]";
        page.calendar(events);
        assertEquals(nineOn(3), alarm().getTriggerAtMs());
        // Unchanged events leave the alarms alone.
        app.getSystemService(AlarmManager.class).cancel(alarm().operation);
        page.calendar(events);
        assertNull(alarm());
        // A lone object instead of an array schedules no alarm either.
        page.calendar(event(3, null));
        assertNull(alarm());
    }

    @Test public void otherDaysBringNothingAndTheAlarmStaysWithNotificationsOff() {
        page.calendar("[" + event(-1, "Вчера") + "," + event(1, "Ужин") + "]");
        ring();
        // Ringing on a day with no event today shows nothing.
        assertNull(shown(7202));
        page.calendar("[" + event(0, "Обед") + "," + event(1, "Ужин") + "]");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ring();
        assertNull(shown(7202));
        // Even when the notification cannot be shown, the next day's alarm is still set.
        assertEquals(nineOn(1), alarm().getTriggerAtMs());
    }
}
