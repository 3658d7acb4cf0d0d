/*
 * Hosts a remote web music player in a full-screen WebView and links it to DynamicIslandService,
 * an overlay service. The page calls into native code through the object registered as
 * AndroidBridge. Track updates become intents to the service, and playback state is stored in and
 * read from shared preferences. Native code calls into the page through the static
 * sendPlayerAction and sendSeekAction methods, which use the WebView held in a static field.
 * Lifecycle callbacks hide the island while the activity is resumed and show it on pause, and they
 * ask the page to save its player state on pause, stop and back.
 */
package com.caltavia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Static so the static send methods can reach the page without an activity instance; it is set
     * in onCreate and cleared in onDestroy, and those methods do nothing while it is null.
     */
    private static WebView staticWebView;
    private static Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();

        // Hardware acceleration for the WebView window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                             WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        webView = new WebView(this);
        staticWebView = webView;
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        
        // Inject custom UserAgent to identify the native app
        String userAgent = settings.getUserAgentString();
        // The appended suffix lets the page's scripts detect from the user agent that they run
        // inside this app.
        settings.setUserAgentString(userAgent + " CaltaViaNativeApp/1.0");

        // onPageFinished runs after every load, including reloads and history navigation, and a
        // new page starts without the earlier window globals, so the flag is set again each time.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hide the web-based dynamic island wrapper when native app is active
                view.evaluateJavascript("window.IS_NATIVE_ANDROID_APP = true; if (window.hideInWebIsland) window.hideInWebIsland();", null);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        // Register native interface for web-to-android communication
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidBridge");

        // Load the remote web app
        webView.loadUrl("https://player.example/?app=android&v=8.00");

        // Start the overlay service
        Intent serviceIntent = new Intent(this, DynamicIslandService.class);
        // A service started this way must call startForeground soon after starting, or the system
        // stops the app.
        startForegroundService(serviceIntent);

        checkOverlayPermission();
    }

    private void checkOverlayPermission() {
        // The settings screen opens only when permission is missing, and nothing waits for the
        // user's choice; the check runs again on the next onCreate.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Aktifkan izin 'Tampilkan di atas aplikasi lain' agar Dynamic Island membungkus kamera!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    public static void sendPlayerAction(final String action) {
        if (staticWebView == null) return;
        // evaluateJavascript must run on the WebView's thread, so the call is posted there; the
        // null check is repeated because onDestroy may clear the field before the runnable runs.
        staticWebView.post(() -> {
            if (staticWebView == null) return;
            // An action string that matches none of the four branches does nothing.
            if ("togglePlay".equals(action)) {
                staticWebView.evaluateJavascript("if (window.player) window.player.togglePlay();", null);
            } else if ("nextTrack".equals(action)) {
                // Calls player.next if the page defines it and falls back to player.nextTrack, so
                // either page API works; prevTrack below follows the same pattern.
                staticWebView.evaluateJavascript("if (window.player) { if (typeof window.player.next === 'function') window.player.next(); else if (typeof window.player.nextTrack === 'function') window.player.nextTrack(); }", null);
            } else if ("prevTrack".equals(action)) {
                staticWebView.evaluateJavascript("if (window.player) { if (typeof window.player.prev === 'function') window.player.prev(); else if (typeof window.player.prevTrack === 'function') window.player.prevTrack(); }", null);
            } else if ("toggleLike".equals(action)) {
                staticWebView.evaluateJavascript("if (window.player && window.player.currentTrack && window.toggleTrackLike) { window.toggleTrackLike(window.player.currentTrack.id); }", null);
            }
        });
    }

    public static void sendSeekAction(final int positionSec) {
        if (staticWebView == null) return;
        staticWebView.post(() -> {
            if (staticWebView == null) return;
            // The integer is joined in as a literal, so 75 produces "currentTime = 75";
            // onTimeUpdate is then called so the page refreshes its time display without waiting
            // for the audio element's own event.
            staticWebView.evaluateJavascript(
                "if (window.player && window.player.audio) { window.player.audio.currentTime = " + positionSec + "; window.player.onTimeUpdate(); }", null);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, DynamicIslandService.class);
        // The activity is in the foreground, so the service is told to hide the island.
        intent.setAction(DynamicIslandService.ACTION_HIDE_ISLAND);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Force save player state from WebView
        if (webView != null) {
            // saveState runs asynchronously in the page, and nothing here waits for it to finish.
            webView.evaluateJavascript("if (window.player) window.player.saveState();", null);
        }
        // Flush cookies to disk
        try {
            // flush writes cookies to disk so the web session survives if the process is killed;
            // any exception is ignored.
            CookieManager.getInstance().flush();
        } catch (Exception e) {}

        Intent intent = new Intent(this, DynamicIslandService.class);
        // Leaving the foreground tells the service to show the island again.
        intent.setAction(DynamicIslandService.ACTION_SHOW_ISLAND);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also save state when app goes to background
        if (webView != null) {
            // Repeats the save and cookie flush from onPause once the activity is no longer
            // visible.
            webView.evaluateJavascript("if (window.player) window.player.saveState();", null);
        }
        try {
            CookieManager.getInstance().flush();
        } catch (Exception e) {}
    }

    @Override
    public void onBackPressed() {
        if (webView != null) {
            webView.evaluateJavascript("if (window.player) window.player.saveState();", null);
            // Back first walks the WebView history; at its start the task moves to the back
            // instead of finishing, so the activity and page stay alive.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                moveTaskToBack(true);
            }
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The overlay service is left running
        staticWebView = null;
    }

    /**
     * Holds only the Context passed in, which onCreate supplies as the activity itself, and every
     * bridge method works through it.
     */
    public static class WebAppInterface {
        private final Context context;

        public WebAppInterface(Context c) {
            context = c;
        }

        /**
         * Bridge methods run on a WebView background thread, not the UI thread. Malformed JSON is
         * dropped silently. Missing fields default to title "CaltaVia", empty text, 0 and false.
         */
        @JavascriptInterface
        public void updateTrack(String jsonStr) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                Intent i = new Intent(context, DynamicIslandService.class);
                i.setAction(DynamicIslandService.ACTION_UPDATE_TRACK);
                i.putExtra("title", json.optString("title", "CaltaVia"));
                i.putExtra("artist", json.optString("artist", ""));
                i.putExtra("cover", json.optString("cover", ""));
                i.putExtra("duration", json.optInt("duration", 0));
                i.putExtra("position", json.optInt("position", 0));
                i.putExtra("isPlaying", json.optBoolean("isPlaying", false));
                i.putExtra("isLiked", json.optBoolean("isLiked", false));
                // Each call sends a fresh ACTION_UPDATE_TRACK intent to the service, which
                // receives the full set of seven extras every time.
                context.startService(i);
            } catch (Exception e) {
                // ignore errors
            }
        }

        @JavascriptInterface
        public void savePlaybackState(String stateJson) {
            try {
                SharedPreferences prefs = context.getSharedPreferences("caltavia_prefs", Context.MODE_PRIVATE);
                // The string is stored exactly as given without being parsed, and commit writes it
                // synchronously before returning.
                prefs.edit().putString("saved_player_state", stateJson).commit();
            } catch (Exception e) {
                // ignore errors
            }
        }

        @JavascriptInterface
        public String getSavedPlaybackState() {
            try {
                SharedPreferences prefs = context.getSharedPreferences("caltavia_prefs", Context.MODE_PRIVATE);
                // Returns null when nothing has been saved yet, which the page receives as null.
                return prefs.getString("saved_player_state", null);
            } catch (Exception e) {
                return null;
            }
        }

        @JavascriptInterface
        public boolean isOverlayAllowed() {
            return Settings.canDrawOverlays(context);
        }

        @JavascriptInterface
        public void requestOverlayPermission() {
            if (!Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                // NEW_TASK is added so startActivity also works when the context is not an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
