/*
 * Foreground service that keeps the sharing notification shown and drives the sync loop. Each
 * round checks the stored flag and permission, runs syncLocation on the shared worker, then
 * schedules the next round on the main thread. running tells FamilyLocationJob whether the loop is
 * live.
 */
package org.talsaren.demo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class FamilyLocationService extends Service {
    private static final int NOTIFICATION = 7203;
    private static final long INTERVAL = 15 * 60_000;
    private static final long RETRY = 60_000;
    /**
     * Volatile because the worker thread reads it during syncLocation.
     */
    static volatile boolean running;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stops repeated start commands from launching a second loop; it is read and written on the
     * main thread.
     */
    private boolean active;

    static boolean start(Context context) {
        Intent intent = new Intent(context, FamilyLocationService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (IllegalStateException | SecurityException ignored) {
            return false;
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(NOTIFICATION,
                    FamilyAlerts.builder(this, FamilyAlerts.LOCATION_SHARING,
                            "Семейный круг", "Вы делитесь геопозицией")
                            .setOngoing(true).setAutoCancel(false).build());
        } catch (SecurityException ignored) {
            // Without the needed permission the service cannot stay in the foreground, and
            // START_NOT_STICKY keeps the system from restarting it.
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!active) {
            active = true;
            running = true;
            update();
        }
        return START_NOT_STICKY;
    }

    private void update() {
        if (!FamilyLocationJob.enabled(this)) {
            stopSelf();
            return;
        }
        if (!FamilyLocationJob.hasForeground(this)) {
            FamilyLocationJob.disable(this);
            stopSelf();
            return;
        }
        FamilyLocationJob.WORKER.execute(() -> {
            boolean ok = FamilyLocationJob.syncLocation(this, true);
            main.post(() -> {
                // The result can arrive after onDestroy, so a stopped service starts no new round.
                if (!active) return;
                if (!FamilyLocationJob.enabled(this)) {
                    stopSelf();
                    return;
                }
                // Example: after a successful sync the next round is 900,000 ms away; after a
                // failure it is 60,000 ms away.
                main.postDelayed(this::update, ok ? INTERVAL : RETRY);
            });
        });
    }

    @Override public void onDestroy() {
        active = false;
        running = false;
        // Drops any pending round so the loop ends with the service.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
