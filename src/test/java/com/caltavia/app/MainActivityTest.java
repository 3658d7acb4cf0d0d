/*
 * Checks MainActivity in Robolectric: how it configures and loads its WebView, when it asks for
 * the overlay permission, and which intents it queues for DynamicIslandService as it is shown and
 * left. It also checks what the AndroidBridge object and the static player actions do. Each test
 * starts from an activity taken through setup with the permission granted. Service intents are
 * only read from the application's queue and never delivered, so the service itself does not run
 * here. Scripts the activity runs on the page are read back as the WebView's last evaluated
 * script.
 */
package com.caltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private WebView webView;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = AppLauncher.webViewOf(controller.get());
    }

    private MainActivity.WebAppInterface bridge() {
        return (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    private String lastScript() {
        // Drains the looper first, so scripts queued by a lifecycle call or a static action have
        // been evaluated.
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private Intent nextServiceIntent() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Joins all seven extras, reading -1 and false as defaults, so a single string compares every
     * field at once.
     */
    private static String extras(Intent update) {
        return String.join("|", update.getStringExtra("title"), update.getStringExtra("artist"),
                update.getStringExtra("cover"), "" + update.getIntExtra("duration", -1),
                "" + update.getIntExtra("position", -1), "" + update.getBooleanExtra("isPlaying", false),
                "" + update.getBooleanExtra("isLiked", false));
    }

    @Test
    public void launchLoadsPlayerAndStartsService() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" CaltaViaNativeApp/1.0"));
        assertNotNull(bridge());
        assertEquals("https://player.example/?app=android&v=8.00", shadowOf(webView).getLastLoadedUrl());
        // The first queued intent is the plain start, with no action.
        Intent start = nextServiceIntent();
        assertEquals(DynamicIslandService.class.getName(), start.getComponent().getClassName());
        assertNull(start.getAction());

        // Once a page finishes loading, the activity runs a script that starts by setting the
        // native-app flag.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://player.example/");
        assertTrue(lastScript().startsWith("window.IS_NATIVE_ANDROID_APP = true;"));
    }

    @Test
    public void overlayPermissionAskedOnlyWhenMissing() {
        // With the permission granted at launch, there is neither a toast nor a settings screen.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen opens for this app's own package.
        assertEquals("package:com.caltavia.app", settings.getDataString());
    }

    @Test
    public void showingAndLeavingAppTogglesIsland() {
        // Discards the start intent; the next one is the hide sent on resume.
        nextServiceIntent();
        assertEquals(DynamicIslandService.ACTION_HIDE_ISLAND, nextServiceIntent().getAction());

        controller.pause();
        assertEquals("if (window.player) window.player.saveState();", lastScript());
        assertEquals(DynamicIslandService.ACTION_SHOW_ISLAND, nextServiceIntent().getAction());

        // A different script runs first, so the next assert proves that stop runs saveState again,
        // not just what pause left behind.
        webView.evaluateJavascript("other()", null);
        controller.stop();
        assertEquals("if (window.player) window.player.saveState();", lastScript());

        controller.start().resume();
        // Coming back to the foreground sends hide again.
        assertEquals(DynamicIslandService.ACTION_HIDE_ISLAND, nextServiceIntent().getAction());
    }

    @Test
    public void backWalksPageHistoryThenKeepsActivity() {
        shadowOf(webView).setCanGoBack(true);
        // With history, back goes back one page; without it, back does nothing: goBack is not
        // called again and the activity does not finish.
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void updateTrackSendsExtrasWithDefaults() {
        nextServiceIntent();
        nextServiceIntent();
        bridge().updateTrack("{\"title\":\"Lagu\",\"artist\":\"Penyanyi\",\"cover\":\"http://c/x.png\","
                + "\"duration\":240,\"position\":65,\"isPlaying\":true,\"isLiked\":true}");
        Intent update = nextServiceIntent();
        assertEquals(DynamicIslandService.ACTION_UPDATE_TRACK, update.getAction());
        assertEquals(DynamicIslandService.class.getName(), update.getComponent().getClassName());
        assertEquals("Lagu|Penyanyi|http://c/x.png|240|65|true|true", extras(update));

        // An empty object still sends an update: the title falls back to CaltaVia, artist and
        // cover to empty strings, numbers to 0 and flags to false.
        bridge().updateTrack("{}");
        assertEquals("CaltaVia|||0|0|false|false", extras(nextServiceIntent()));

        bridge().updateTrack("{not json");
        // Malformed JSON sends no intent at all.
        assertNull(nextServiceIntent());
    }

    @Test
    public void playbackStateSavedInPrefs() {
        assertNull(bridge().getSavedPlaybackState());
        // The state is stored as the raw string under saved_player_state in caltavia_prefs, and
        // read back unchanged.
        bridge().savePlaybackState("{\"trackId\":7}");
        assertEquals("{\"trackId\":7}", bridge().getSavedPlaybackState());
        assertEquals("{\"trackId\":7}", app.getSharedPreferences("caltavia_prefs", Context.MODE_PRIVATE)
                .getString("saved_player_state", null));
    }

    @Test
    public void overlayBridgeOpensSettingsOnlyWhenNotAllowed() {
        assertTrue(bridge().isOverlayAllowed());
        // Asking while already allowed opens nothing; once the permission is revoked, the settings
        // screen opens as a new task.
        bridge().requestOverlayPermission();
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(bridge().isOverlayAllowed());
        bridge().requestOverlayPermission();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.caltavia.app", settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void islandActionsRunPageScriptsUntilDestroyed() {
        // The static actions reach the live activity's WebView without the test holding a
        // reference to the activity.
        MainActivity.sendPlayerAction("togglePlay");
        assertEquals("if (window.player) window.player.togglePlay();", lastScript());
        MainActivity.sendPlayerAction("nextTrack");
        assertTrue(lastScript().contains("window.player.next();"));
        MainActivity.sendPlayerAction("prevTrack");
        assertTrue(lastScript().contains("window.player.prev();"));
        MainActivity.sendPlayerAction("toggleLike");
        assertTrue(lastScript().contains("window.toggleTrackLike(window.player.currentTrack.id)"));
        MainActivity.sendSeekAction(42);
        assertTrue(lastScript().contains("window.player.audio.currentTime = 42;"));

        // After destroy, the static actions evaluate nothing, so last() remains the last script.
        controller.pause().stop().destroy();
        webView.evaluateJavascript("last()", null);
        MainActivity.sendPlayerAction("togglePlay");
        MainActivity.sendSeekAction(7);
        assertEquals("last()", lastScript());
    }
}
