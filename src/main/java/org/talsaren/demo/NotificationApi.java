/*
 * Thin wrappers around the Android O NotificationChannel and channel-aware Notification.Builder
 * constructors; FamilyAlerts calls them only behind an SDK check.
 */
package org.talsaren.demo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class NotificationApi {
    public static NotificationChannel channel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Notification.Builder builder(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }
}
