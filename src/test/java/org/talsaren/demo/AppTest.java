package org.talsaren.demo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.talsaren.demo.stub.CircleServer;

/** Runs the app against the circle server stand-in, doing for it what the host and the page do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ServiceController<?>> services = new ArrayList<>();
    CircleServer server;
    MainActivity activity;
    WebView web;

    @Before public void startServer() throws Exception {
        server = new CircleServer().start();
    }

    @After public void stopAll() {
        for (ServiceController<?> service : services) service.destroy();
        server.stop();
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Launches MainActivity as the host does and returns the bridge that its page is handed. */
    MainActivity.Bridge launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("FamilyApp");
    }

    /** Starts the service from the app's last request for it, as the host does. */
    <T extends Service> ServiceController<T> started(Class<T> type) {
        Intent intent = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
            if (type.getName().equals(next.getComponent().getClassName())) intent = next;
        }
        assertNotNull(intent);
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /** Runs the main looper until its only work left is delayed, and returns that delay. */
    static long nextDelay() throws InterruptedException {
        until(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while the app's worker threads answer, for up to 10 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    Notification shown(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
