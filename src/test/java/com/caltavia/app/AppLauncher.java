package com.caltavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app in its host, Robolectric, as Android would, and prints what a user sees. Not a
 * test: it asserts nothing, and surefire does not pick it up. Run it with the README's start
 * command. The tests share its host steps: handing the service its intents, and finding the
 * WebView and the island's window.
 */
public class AppLauncher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void start() {
            Application app = RuntimeEnvironment.getApplication();
            // The user has granted "display over other apps".
            ShadowSettings.setCanDrawOverlays(true);

            ActivityController<MainActivity> activity =
                    Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
            ServiceController<DynamicIslandService> service = deliverStartedServices(null);
            System.out.println("Page loaded: " + shadowOf(webViewOf(activity.get())).getLastLoadedUrl());

            // The user leaves the app: the island shows.
            activity.pause().stop();
            service = deliverStartedServices(service);
            ShadowLooper.idleMainLooper();

            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            View island = islandWindow();
            System.out.println(island == null ? "Island window: not added" : "Island window: attached "
                    + island.isAttachedToWindow() + ", visible " + (island.getVisibility() == View.VISIBLE));
        }
    }

    /**
     * Hands the service each intent that the app sent it, in order, as Android does, creating the
     * service for the first.
     */
    static ServiceController<DynamicIslandService> deliverStartedServices(ServiceController<DynamicIslandService> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service = service == null
                    ? Robolectric.buildService(DynamicIslandService.class, intent).create()
                    : service.withIntent(intent);
            service.startCommand(0, 0);
        }
        return service;
    }

    /** The WebView that MainActivity sets as its content. */
    static WebView webViewOf(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The island's window among those added to the window manager, or null. */
    static View islandWindow() {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.island_pill) != null) return view;
        }
        return null;
    }
}
