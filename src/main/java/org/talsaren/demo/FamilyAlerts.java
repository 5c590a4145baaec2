/*
 * Builds notifications for four kinds of alert. Each call creates or refreshes the matching
 * channel, then returns a builder that the caller finishes and posts through manager(), normally
 * after checking allowed(). The channel id passed in decides importance, sound, badge and
 * vibration. Chat and calendar alerts are loud. The two background channels are quiet, ongoing and
 * silent.
 */
package org.talsaren.demo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

final class FamilyAlerts {
    static final String CHAT = "incoming_messages_vibration";
    static final String CALENDAR = "calendar_reminders";
    static final String SERVICE = "message_connection";
    static final String LOCATION_SHARING = "location_sharing";
    private static final String TECNO_CHAT = "incoming_messages_tecno_icq";
    /**
     * Vibration pattern: wait 0 ms, then vibrate 220 ms. It is applied to the chat channel, or to
     * chat builders before Android O.
     */
    private static final long[] MESSAGE_VIBRATION = { 0, 220 };

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("family_alerts", Context.MODE_PRIVATE);
    }

    static NotificationManager manager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * From Android 13 the runtime notification permission must also be granted. Below that, only
     * the app-level notification switch counts.
     */
    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) return false;
        return manager(context).areNotificationsEnabled();
    }

    private static Uri sound(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/icq_notification");
    }

    static Notification.Builder builder(Context context, String channel, String title, String body) {
        // TECNO devices get a separate chat channel
        boolean tecnoChat = CHAT.equals(channel) &&
                "TECNO".equalsIgnoreCase(Build.MANUFACTURER);
        // On devices whose manufacturer matches, chat posts to its own channel id. The settings
        // carry-over below is skipped there, so that channel keeps its own defaults.
        String actualChannel = tecnoChat ? TECNO_CHAT : channel;
        boolean quiet = SERVICE.equals(channel) || LOCATION_SHARING.equals(channel);
        // Request code 0 with UPDATE_CURRENT makes every alert share one PendingIntent. That
        // intent brings an existing MainActivity to the front instead of stacking a new one.
        PendingIntent pi = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any channel that is neither chat nor one of the two quiet ones gets the calendar
            // label.
            String name = LOCATION_SHARING.equals(channel) ? "Передача геопозиции" :
                    quiet ? "Фоновая доставка" :
                    CHAT.equals(channel) ? "Новые сообщения" : "Календарь";
            NotificationChannel ch = NotificationApi.channel(actualChannel, name,
                    quiet ? NotificationManager.IMPORTANCE_LOW :
                            NotificationManager.IMPORTANCE_HIGH);
            ch.setShowBadge(CHAT.equals(channel));
            if (!quiet) ch.setSound(sound(context),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            // Once a channel exists, the system ignores changes to its sound and badge, so the
            // values copied here mainly matter when this channel id is first created.
            if (CHAT.equals(channel)) {
                // Carry over the user's settings from the older chat channel
                NotificationChannel previous = manager(context).getNotificationChannel("incoming_messages");
                if (previous != null && !tecnoChat) {
                    ch.setImportance(previous.getImportance());
                    ch.setSound(previous.getSound(), previous.getAudioAttributes());
                    ch.setShowBadge(previous.canShowBadge());
                }
                ch.setVibrationPattern(MESSAGE_VIBRATION);
            }
            manager(context).createNotificationChannel(ch);
            builder = NotificationApi.builder(context, actualChannel);
        } else {
            // Before Android O there are no channels, so priority, sound and vibration go on each
            // builder instead.
            builder = new Notification.Builder(context).setPriority(quiet ?
                    Notification.PRIORITY_MIN : Notification.PRIORITY_HIGH);
            if (!quiet) builder.setSound(sound(context));
            if (CHAT.equals(channel)) builder.setVibrate(MESSAGE_VIBRATION);
        }
        // The icon is looked up by resource name, and getIdentifier returns 0 if it is missing.
        // Quiet alerts stay pinned and show no timestamp. Loud ones dismiss on tap, and private
        // visibility hides their text on a secure lock screen.
        return builder
                .setSmallIcon(context.getResources().getIdentifier(
                        "family_notification", "drawable", context.getPackageName()))
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pi)
                .setAutoCancel(!quiet)
                .setOngoing(quiet)
                .setShowWhen(!quiet)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
    }
}
