/*
 * Keeps a foreground service polling the server for new family chat messages and turns each reply
 * into a single chat notification. Shared preferences carry the state between calls. "session"
 * holds the bearer token, "read" holds the newest id the user has seen (-1 until a baseline is
 * fetched), and "notified" holds the newest id already announced. bind resets that state when the
 * session changes, start launches the service, and read advances the seen mark. poll sends one
 * request on a single background thread, then applies the result and schedules the next round on
 * the main thread, where failures and active are kept.
 */
package org.talsaren.demo;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Периодически опрашивает сервер о новых сообщениях в фоне. */
public final class FamilyMessageService extends Service {
    private static final String TAG = "FamilyMessages";
    private static final int SERVICE_ID = 7200;
    private static final int CHAT_ID = 7201;

    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Counts consecutive failed requests and sets the retry delay; any successful fetch resets it
     * to zero.
     */
    private int failures;
    private boolean active;

    static void bind(Context context, String session) {
        SharedPreferences preferences = FamilyAlerts.prefs(context);
        // An unchanged session is a no-op, so repeated sign-in calls keep the read and notified
        // marks.
        if (session.equals(preferences.getString("session", ""))) return;
        // A new session starts from read -1, which makes the next poll record a baseline instead
        // of announcing messages that already exist.
        preferences.edit().putString("session", session).putLong("read", -1).remove("notified").remove("events").apply();
        FamilyAlerts.manager(context).cancel(CHAT_ID);
        FamilyCalendarAlarm.schedule(context);
        if (session.isEmpty()) context.stopService(new Intent(context, FamilyMessageService.class));
    }

    static void start(Context context) {
        if (!FamilyAlerts.allowed(context)) return;
        FamilyPushService.register(context);
        Intent service = new Intent(context, FamilyMessageService.class);
        try {
            // From Android 8 a background start must use startForegroundService, which obliges the
            // service to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (IllegalStateException exception) {
            Log.w(TAG, "Android deferred background delivery until the app opens", exception);
        }
    }

    static void read(Context context, long latest) {
        SharedPreferences preferences = FamilyAlerts.prefs(context);
        // The seen mark only moves forward; equal or older ids are ignored.
        if (latest <= preferences.getLong("read", -1)) return;
        preferences.edit().putLong("read", latest).apply();
        // The chat notification is removed only once the seen id reaches the announced one, e.g.
        // notified 50 with read 50 cancels it, but read 49 keeps it.
        if (latest >= preferences.getLong("notified", 0)) FamilyAlerts.manager(context).cancel(CHAT_ID);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // startForeground runs before the checks, so even a service that stops at once has met the
        // foreground-start requirement.
        startForeground(SERVICE_ID, FamilyAlerts.builder(this, FamilyAlerts.SERVICE,
                "Семейный круг", "Фоновая доставка сообщений включена").build());
        if (FamilyAlerts.prefs(this).getString("session", "").isEmpty() || !FamilyAlerts.allowed(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated start commands reuse the running loop instead of starting a parallel one.
        if (!active) {
            active = true;
            poll();
        }
        return START_STICKY;
    }

    private void poll() {
        if (!active) return;
        SharedPreferences preferences = FamilyAlerts.prefs(this);
        String session = preferences.getString("session", "");
        if (session.isEmpty() || !FamilyAlerts.allowed(this)) {
            stopSelf();
            return;
        }
        long after = preferences.getLong("read", -1);
        network.execute(() -> {
            try {
                JSONObject result = fetch(session, after);
                main.post(() -> {
                    failures = 0;
                    // The result is dropped if the service stopped or the session or read mark
                    // changed during the request, since it answers an outdated mark; polling still
                    // continues in 5 s.
                    if (active && session.equals(preferences.getString("session", "")) && after == preferences.getLong("read", -1)) applyResult(preferences, after, result);
                    later(5000);
                });
            } catch (Exception exception) {
                // The delay doubles per consecutive failure: 1 failure waits 10 s, 2 wait 20 s, 3
                // wait 40 s, and 4 or more compute 80 s, capped to 60 s.
                main.post(() -> later(Math.min(60000, 5000 << Math.min(++failures, 4))));
            }
        });
    }

    private void later(long delay) {
        if (active) main.postDelayed(this::poll, delay);
    }

    private JSONObject fetch(String session, long after) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.server() + "/api/notifications?after=" + after).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Bearer " + session);
            // Any status other than 200, including a redirect since those are not followed,
            // becomes an exception and so a backoff retry in poll.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Notification check failed");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[512];
                for (int size; (size = input.read(buffer)) != -1;) {
                    output.write(buffer, 0, size);
                    // Reading fails once the body passes 4096 bytes; with 512-byte chunks, at most
                    // 4608 bytes are ever buffered.
                    if (output.size() > 4096) throw new IOException("Unexpected notification response");
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    private void applyResult(SharedPreferences preferences, long after, JSONObject result) {
        // Without a baseline, the server's latest id becomes the read mark, so earlier messages
        // are never announced; absent fields read as 0.
        if (after < 0) preferences.edit().putLong("read", result.optLong("latest", 0)).apply();
        else showIncoming(this, result.optLong("newest"), result.optInt("count"));
    }

    static void showIncoming(Context context, long newest, int unread) {
        SharedPreferences preferences = FamilyAlerts.prefs(context);
        // A notification appears only for an id newer than both marks: with notified 40 and read
        // 42, newest 42 is skipped and newest 43 is shown.
        if (unread <= 0 || newest <= Math.max(preferences.getLong("notified", 0), preferences.getLong("read", 0))) return;
        String title = unread == 1 ? "Новое сообщение" : "Непрочитанных сообщений: " + unread;
        FamilyAlerts.manager(context).notify(CHAT_ID, FamilyAlerts.builder(context, FamilyAlerts.CHAT, "Семейный круг", title)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setNumber(unread)
                .build());
        // Recording the announced id makes a later poll or push for the same id a no-op.
        preferences.edit().putLong("notified", newest).apply();
    }

    @Override public void onDestroy() {
        active = false;
        // Pending polls and result callbacks are dropped, and shutdownNow interrupts any request
        // in flight.
        main.removeCallbacksAndMessages(null);
        network.shutdownNow();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
