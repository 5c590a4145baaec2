/*
 * Runs opt-in location sharing against the server. Preferences hold a bearer token, a generation
 * id and an enabled flag, and changes to them are made under the STATE lock. enable() stores that
 * state and starts FamilyLocationService, whose loop calls syncLocation with fix set to announce
 * the generation and publish a position. disable() clears the flag, stops the service and queues a
 * one-off job, whose sync tells the server to stop and wipes the stored state once answered.
 * Network work from both job and service goes through the single WORKER thread, so syncs run one
 * at a time.
 */
package org.talsaren.demo;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class FamilyLocationJob extends JobService {
    private static final int PERIODIC = 81;
    private static final int IMMEDIATE = 82;
    private static final Object STATE = new Object();
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("family-location", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return storage(context).getBoolean("enabled", false);
    }

    static boolean hasForeground(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports a status for the given token. It returns "off" when nothing is stored and "stopping"
     * when a different token still awaits cleanup. With the flag set and permission held, it
     * returns "on" or "paused" depending on whether the service loop runs; otherwise it returns
     * "restartable".
     */
    static String state(Context context, String token) {
        SharedPreferences prefs = storage(context);
        String stored = prefs.getString("token", "");
        if (stored.isEmpty()) return "off";
        if (!stored.equals(token)) return "stopping";
        if (prefs.getBoolean("enabled", false) && hasForeground(context)) {
            if (FamilyLocationService.running) return "on";
            return "paused";
        }
        return "restartable";
    }

    /**
     * Cancels any periodic job. It starts shutdown when the stored token belongs to a different
     * caller or location permission is gone, and leaves an empty store alone.
     */
    static void bind(Context context, String token) {
        context.getSystemService(JobScheduler.class).cancel(PERIODIC);
        SharedPreferences prefs = storage(context);
        String stored = prefs.getString("token", "");
        if (!stored.isEmpty() && (!stored.equals(token) || !hasForeground(context))) disable(context);
    }

    static boolean enable(Context context, String token) {
        // The token must be exactly 43 characters from the URL-safe base64 alphabet, and
        // foreground location permission is required before anything is stored.
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}") || !hasForeground(context)) return false;
        synchronized (STATE) {
            SharedPreferences prefs = storage(context);
            String stored = prefs.getString("token", "");
            // A different stored token must finish its server-side shutdown first. This call
            // starts that shutdown and reports failure rather than overwriting the token.
            if (!stored.isEmpty() && !stored.equals(token)) {
                disable(context);
                return false;
            }
            // Already enabled for this token: the service is started again if needed, and the
            // current generation is kept.
            if (stored.equals(token) && prefs.getBoolean("enabled", false)) {
                return FamilyLocationService.start(context);
            }
            // A fresh generation lets later cleanup tell whether the state it read is still
            // current. commit() writes synchronously, so the service sees the flag when it starts.
            String generation = UUID.randomUUID().toString();
            if (!prefs.edit().putString("token", token).putString("generation", generation)
                    .putBoolean("enabled", true).commit()) return false;
            if (!FamilyLocationService.start(context)) {
                disable(context);
                return false;
            }
            return true;
        }
    }

    /**
     * With no stored token there is nothing to stop. Token and generation stay behind for the
     * queued job, which needs them to tell the server and then clears them.
     */
    static void disable(Context context) {
        synchronized (STATE) {
            SharedPreferences prefs = storage(context);
            if (prefs.getString("token", "").isEmpty()) return;
            prefs.edit().putBoolean("enabled", false).commit();
            context.getSystemService(JobScheduler.class).cancel(PERIODIC);
            context.stopService(new Intent(context, FamilyLocationService.class));
            schedule(context, IMMEDIATE);
        }
    }

    /**
     * Builds a persisted job that needs any network. Any exception from building or scheduling
     * counts as failure.
     */
    private static boolean schedule(Context context, int id) {
        try {
            JobInfo.Builder builder = new JobInfo.Builder(id,
                    new ComponentName(context, FamilyLocationJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true);
            return context.getSystemService(JobScheduler.class)
                    .schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Work goes to WORKER, and returning true keeps the job open. jobFinished asks for a retry
        // whenever the sync reported failure.
        WORKER.execute(() -> {
            boolean result = syncLocation(this, false);
            new Handler(Looper.getMainLooper()).post(() -> jobFinished(parameters, !result));
        });
        return true;
    }

    /**
     * Returns true when nothing is left to retry. It returns false on exceptions, unexpected
     * statuses or state that changed mid-call. With fix false, as on the job path, only the
     * disable branch does work.
     */
    static boolean syncLocation(Context context, boolean fix) {
        SharedPreferences prefs = storage(context);
        String token = prefs.getString("token", "");
        String generation = prefs.getString("generation", "");
        if (token.isEmpty()) return true;
        try {
            if (!prefs.getBoolean("enabled", false) || !hasForeground(context)) {
                // A changed generation means a newer enable replaced this state, so nothing is
                // cleaned up here.
                synchronized (STATE) {
                    if (!generation.equals(prefs.getString("generation", ""))) return true;
                    prefs.edit().putBoolean("enabled", false).commit();
                }
                int status = post(token, new JSONObject().put("action", "disable")
                        .put("generation", generation));
                // A 401 means the server no longer accepts the token, which ends sharing just as
                // 200 does. Other codes return false so the job retries.
                if (status != HttpsURLConnection.HTTP_OK &&
                        status != HttpsURLConnection.HTTP_UNAUTHORIZED) return false;
                synchronized (STATE) {
                    // Clearing removes the token too, so state() reads "off" afterwards. This step
                    // is skipped if a new generation arrived during the request.
                    if (generation.equals(prefs.getString("generation", ""))) {
                        prefs.edit().clear().commit();
                    }
                }
                context.getSystemService(JobScheduler.class).cancel(PERIODIC);
                return true;
            }
            if (!fix) return true;
            if (!FamilyLocationService.running) return true;
            int status = post(token, new JSONObject().put("action", "enable")
                    .put("generation", generation));
            // A rejected token wipes local state, so the service loop stops when it next checks
            // the enabled flag.
            if (status == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                synchronized (STATE) {
                    if (generation.equals(prefs.getString("generation", ""))) {
                        prefs.edit().clear().commit();
                    }
                }
                context.getSystemService(JobScheduler.class).cancel(PERIODIC);
                return true;
            }
            if (status != HttpsURLConnection.HTTP_OK) return false;
            // State is re-read after each slow step, the request and then the location wait, so a
            // disable in between stops the publish.
            if (!prefs.getBoolean("enabled", false) ||
                    !generation.equals(prefs.getString("generation", ""))) return false;
            Location location = position(context);
            if (location == null ||
                    !prefs.getBoolean("enabled", false) || !hasForeground(context) ||
                    !FamilyLocationService.running ||
                    !generation.equals(prefs.getString("generation", ""))) return false;
            status = post(token, new JSONObject()
                    .put("action", "publish")
                    .put("generation", generation)
                    .put("lat", location.getLatitude())
                    .put("lon", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("captured", location.getTime()));
            // A 409 counts as done alongside 200, so the service waits the full interval instead
            // of retrying soon.
            return status == HttpsURLConnection.HTTP_OK || status == HttpsURLConnection.HTTP_CONFLICT;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the network and GPS providers for one fresh fix each on a private looper thread and
     * takes whichever arrives first. It also keeps the newest cached fix as a fallback. Disabled
     * or refused providers are skipped.
     */
    private static Location position(Context context) throws InterruptedException {
        LocationManager manager = context.getSystemService(LocationManager.class);
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Location> fresh = new AtomicReference<>();
        HandlerThread thread = new HandlerThread("family-location-fix");
        thread.start();
        boolean active = false;
        Location newest = null;
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                fresh.compareAndSet(null, location);
                latch.countDown();
            }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        };
        try {
            for (String provider : new String[] {
                    LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
                try {
                    if (!manager.isProviderEnabled(provider)) continue;
                    Location cached = manager.getLastKnownLocation(provider);
                    if (cached != null && (newest == null || cached.getTime() > newest.getTime())) {
                        newest = cached;
                    }
                    manager.requestSingleUpdate(provider, listener, thread.getLooper());
                    active = true;
                } catch (IllegalArgumentException | SecurityException ignored) { }
            }
            // The wait of up to 20 seconds happens only if at least one request was registered.
            if (active) latch.await(20, TimeUnit.SECONDS);
            Location current = fresh.get();
            if (current != null) return current;
            // Fall back to a cached fix no older than five minutes
            if (newest != null &&
                    System.currentTimeMillis() - newest.getTime() <= 5 * 60_000) return newest;
            // Example: a cached fix six minutes old exceeds 300,000 ms and yields null.
            return null;
        } finally {
            // These cleanup steps run on every exit, including a timeout, so no update request
            // stays registered after return.
            try { manager.removeUpdates(listener); } catch (SecurityException ignored) { }
            thread.quitSafely();
        }
    }

    /**
     * Sends the JSON with the bearer token and returns the HTTP status. Redirects are not
     * followed, so a 3xx reaches callers as an unexpected code. Connection and read waits are
     * capped at 8 s and 10 s.
     */
    private static int post(String token, JSONObject payload) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                MainActivity.server() + "/api/locations").openConnection();
        try {
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // Fixed-length mode sends a Content-Length header and streams the body without
            // buffering it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            return connection.getResponseCode();
        } finally { connection.disconnect(); }
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning true asks the scheduler to run the job again if it is stopped early.
        return true;
    }
}
