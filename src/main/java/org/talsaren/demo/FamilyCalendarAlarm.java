/*
 * Keeps a JSON list of dated events in preferences and holds one wake-up alarm for the earliest
 * upcoming event, at 09:00 local time on its date. When the alarm fires, onReceive posts one
 * reminder listing every event dated today whose 09:00 has passed. It then re-arms for the next
 * future event, so the chain moves on event by event. save() stores a new list and re-arms only
 * when the text has changed.
 */
package org.talsaren.demo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FamilyCalendarAlarm extends BroadcastReceiver {
    private static final String REMINDER = "org.talsaren.demo.CALENDAR_REMINDER";
    private static final long DAY = 86_400_000L;

    static void save(Context context, String events) {
        SharedPreferences prefs = FamilyAlerts.prefs(context);
        // Identical text skips both the write and the cancel-and-reschedule.
        if (events.equals(prefs.getString("events", ""))) return;
        prefs.edit().putString("events", events).apply();
        schedule(context);
    }

    /**
     * Missing data parses as an empty array, and unparseable stored text is treated the same way.
     */
    private static JSONArray events(Context context) {
        try {
            return new JSONArray(FamilyAlerts.prefs(context).getString("events", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Turns a yyyy-MM-dd date into 09:00 local time on that day, or returns 0 for a null object, a
     * mismatched format or an impossible date. clear() zeroes seconds and milliseconds. Because
     * lenient mode is off, 2023-02-30 makes getTimeInMillis throw, which maps to 0. Example:
     * 2024-03-05 sets month index 2.
     */
    private static long time(JSONObject event) {
        if (event == null) return 0;
        String date = event.optString("date");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) return 0;
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Integer.parseInt(date.substring(0, 4)),
                Integer.parseInt(date.substring(5, 7)) - 1,
                Integer.parseInt(date.substring(8, 10)), 9, 0);
        try {
            return calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    static void schedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                new Intent(context, FamilyCalendarAlarm.class).setAction(REMINDER),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The same PendingIntent identity is reused, so cancelling first leaves at most one alarm.
        // When no future event exists, none is set.
        alarms.cancel(pending);
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        JSONArray events = events(context);
        for (int i = 0; i < events.length(); i++) {
            long time = time(events.optJSONObject(i));
            // Events at 0 or in the past never win, because they are not after now.
            if (time > now && time < next) next = time;
        }
        if (next != Long.MAX_VALUE) alarms.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, next, pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (REMINDER.equals(intent.getAction()) && FamilyAlerts.allowed(context)) {
            long now = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            StringBuilder names = new StringBuilder();
            JSONArray events = events(context);
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                long at = time(event);
                // The midnight bound keeps events from earlier days, already reminded, from
                // repeating. An invalid date's 0 also falls below it.
                if (at >= calendar.getTimeInMillis() && at <= now && now - at < DAY) {
                    if (names.length() > 0) names.append("\n");
                    names.append(event.optString("title", "Событие"));
                }
            }
            if (names.length() > 0) FamilyAlerts.manager(context).notify(7202,
                    FamilyAlerts.builder(context, FamilyAlerts.CALENDAR,
                            "Сегодня в календаре", names.toString())
                            .setCategory(Notification.CATEGORY_REMINDER)
                            .setStyle(new Notification.BigTextStyle().bigText(names.toString()))
                            .build());
        }
        // Re-arming runs even when notifications are off or the action differs, so the chain is
        // not broken. The event just shown now lies in the past and is skipped.
        schedule(context);
    }
}
