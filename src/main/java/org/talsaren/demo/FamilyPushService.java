/*
 * Sends this device's Firebase token to the circle server under the current session, and turns
 * matching data pushes into chat notifications. register and onNewToken both pass the token to
 * enqueue, whose single background thread sends registrations one at a time. onMessageReceived
 * compares the push's recipient hash with the SHA-256 of the stored session. It hands a match to
 * FamilyMessageService.showIncoming, which shares the notified and read marks with polling.
 */
package org.talsaren.demo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Регистрирует токен Firebase на сервере круга и показывает входящие push-уведомления. */
public final class FamilyPushService extends FirebaseMessagingService {
    private static final String TAG = "FamilyPush";
    private static final ExecutorService REGISTRATION = Executors.newSingleThreadExecutor();

    static void register(Context context) {
        // The application context is kept, so the asynchronous token callback holds no reference
        // to a shorter-lived caller.
        Context application = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> enqueue(application, token))
                .addOnFailureListener(exception -> Log.w(TAG, "Firebase token unavailable", exception));
    }

    private static void enqueue(Context context, String token) {
        REGISTRATION.execute(() -> {
            // The session is read when the task runs, so a token is sent under the latest session
            // and skipped while signed out.
            String session = FamilyAlerts.prefs(context).getString("session", "");
            if (session.isEmpty()) return;
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(MainActivity.server() + "/api/push-device").openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + session);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] payload = new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // The body is a small JSON object of the form {"token": ...}; a fixed length lets
                // it be sent without chunked encoding.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    Log.w(TAG, "Push registration not accepted");
                }
            } catch (Exception exception) {
                // Failures are only logged; the next start or token refresh sends the token again.
                Log.w(TAG, "Push registration unavailable");
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    @Override
    public void onNewToken(String token) {
        enqueue(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String hash = message.getData().get("recipient");
        String id = message.getData().get("id");
        // Pushes lacking either data field are ignored.
        if (hash == null || id == null) return;
        // The work moves to the main thread, where polling also reads and writes the notification
        // marks.
        new Handler(Looper.getMainLooper()).post(() -> {
            String session = FamilyAlerts.prefs(this).getString("session", "");
            if (session.isEmpty() || !FamilyAlerts.allowed(this)) return;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(session.getBytes(StandardCharsets.UTF_8));
                StringBuilder own = new StringBuilder(64);
                // Each digest byte becomes two lowercase hex digits, high nibble first, giving 64
                // characters for 32 bytes; this is the form the recipient field is compared
                // against.
                for (byte value : digest) {
                    own.append(Character.forDigit((value >> 4) & 15, 16));
                    own.append(Character.forDigit(value & 15, 16));
                }
                if (hash.contentEquals(own)) {
                    // A push stands for one message whose id is the newest; showIncoming still
                    // skips it if that id was already announced or read.
                    FamilyMessageService.showIncoming(this, Long.parseLong(id), 1);
                }
            } catch (Exception ignored) {
                // A non-numeric id or a missing digest algorithm ends up here and is only logged.
                Log.w(TAG, "Invalid push message");
            }
        });
    }
}
