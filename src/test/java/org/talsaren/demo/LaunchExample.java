package org.talsaren.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

/**
 * Not a test: mvn -q test -Dtest=LaunchExample starts the circle server stand-in, launches the app,
 * grants what it asks for as a user would, signs in through the page's bridge as the page would,
 * and prints what the app then shows.
 */
public class LaunchExample extends AppTest {
    private static void print(String what, Notification notification) {
        System.out.println(what + ": " + notification.extras.getString(Notification.EXTRA_TITLE) + " / " + text(notification));
    }

    @Test public void run() throws Exception {
        MainActivity.Bridge page = launch();
        System.out.println("Page: " + shadowOf(web).getLastLoadedUrl());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        System.out.println("Asked for: " + String.join(", ", asked));
        grant(asked);
        String session = server.openSession();
        page.session(session);
        print("Foreground", shadowOf(started(FamilyMessageService.class).get()).getLastForegroundNotification());
        nextDelay();
        server.addMessage(session);
        advance(5000);
        nextDelay();
        print("Chat", shown(7201));
    }
}
