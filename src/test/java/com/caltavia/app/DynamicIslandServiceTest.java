/*
 * Drives DynamicIslandService through MainActivity in Robolectric and checks the overlay island,
 * its expandable card and the foreground notification. Each test launches the activity, then hands
 * the service the intents the activity queued, using AppLauncher.deliverStartedServices, and
 * drains the main looper so posted work has run before the asserts. Leaving the app (pause and
 * stop) is what makes the island visible. Track data enters as JSON through the page's
 * AndroidBridge object, the same way the page would call it. The island window is found among the
 * views added to the window manager by its pill, and the helpers read its child views and layout
 * params from there.
 */
package com.caltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DynamicIslandServiceTest {
    private Application app;
    private ActivityController<MainActivity> activity;
    /**
     * Stays null until the first delivered intent creates the service; later deliveries reuse this
     * controller, so each intent reaches the same instance as another start command.
     */
    private ServiceController<DynamicIslandService> service;

    /**
     * Every test starts with the overlay permission granted; a test that needs it denied turns it
     * off before launching.
     */
    @Before
    public void allowOverlays() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Launches the app and hands the service each intent that the app sends it, as Android does. */
    private void launch() {
        // setup runs create, start, resume and visible, so by now the activity has queued both its
        // plain start intent and the hide intent it sends on resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        deliver();
    }

    private void deliver() {
        // Passing the current controller matters: with null, the helper would build a second
        // service instance for the next intents.
        service = AppLauncher.deliverStartedServices(service);
        // Runs whatever the service posted to the main looper while handling the intents, so the
        // asserts see its results.
        ShadowLooper.idleMainLooper();
    }

    private void leaveApp() {
        // Pausing is what makes the activity send the show intent, which deliver then hands over.
        activity.pause().stop();
        deliver();
    }

    private WebView webView() {
        return AppLauncher.webViewOf(activity.get());
    }

    /**
     * Calls the same bridge method the page calls; the activity turns the JSON into an update
     * intent, which still has to be delivered to reach the service.
     */
    private void updateTrack(String json) {
        ((MainActivity.WebAppInterface) shadowOf(webView()).getJavascriptInterface("AndroidBridge")).updateTrack(json);
        deliver();
    }

    private String lastScript() {
        // Drains the looper first, so any script queued by a click or a lifecycle call has been
        // evaluated before it is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    private View island() {
        // Null once the service has removed its window, or if it never added one.
        return AppLauncher.islandWindow();
    }

    private <T extends View> T view(int id) {
        return island().findViewById(id);
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) island().getLayoutParams();
    }

    /**
     * Converts dp to px with the test's display density, rounding to the nearest pixel; at density
     * 1, dp(208) is 208.
     */
    private static int dp(int dp) {
        return Math.round(dp * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String titleAndText(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private int iconOf(int id) {
        // Reads the resource id the drawable was created from, so icons can be compared as
        // R.drawable ids.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void touchPill(int action, float y) {
        // The down and up times are both now, so a down-up pair counts as instantaneous unless the
        // test sleeps between the two calls.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view(R.id.pill_touch_target).dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A down and an up at the same point with no wait between them is the quick tap that opens the
     * card.
     */
    private void tapPill() {
        touchPill(MotionEvent.ACTION_DOWN, 20);
        touchPill(MotionEvent.ACTION_UP, 20);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Advances the looper clock by ms and runs what falls due, such as delayed hides and card
     * collapses.
     */
    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void foregroundNotificationFollowsTrack() {
        launch();
        Notification first = shadowOf(service.get()).getLastForegroundNotification();
        // The service is put in the foreground at launch with id 101 on the caltavia_playback
        // channel, and a tap on the notification opens MainActivity.
        assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("caltavia_playback", first.getChannelId());
        assertTrue((first.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("CaltaVia / Musik Privat Kelas", titleAndText(first));
        assertEquals(MainActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

        updateTrack("{\"title\":\"Lagu\",\"artist\":\"Penyanyi\"}");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Lagu / Penyanyi", titleAndText(shadowOf(manager).getNotification(101)));
        // A track update replaces notification 101 in place, so the manager still holds exactly
        // one.
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void overlayWindowAddedHiddenShownAndHidden() {
        launch();
        WindowManager.LayoutParams params = params();
        // The window is added at launch but hidden: 208 by 56 dp, centred at the top, 8 dp down.
        assertEquals(dp(208), params.width);
        assertEquals(dp(56), params.height);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(dp(8), params.y);
        assertEquals(View.GONE, island().getVisibility());

        leaveApp();
        assertEquals(View.VISIBLE, island().getVisibility());
        // The tap opens the card; returning to the app must hide the island and, after 300 ms,
        // also close the card and restore the pill width.
        tapPill();
        activity.resume();
        deliver();
        idle(300);
        assertEquals(View.GONE, island().getVisibility());
        assertEquals(View.GONE, view(R.id.island_card).getVisibility());
        assertEquals(dp(208), params().width);

        // Destroying the service removes the window.
        service.destroy();
        assertNull(island());
    }

    @Test
    public void noWindowWithoutPermissionOrWithBuiltInIsland() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission, no window is added even after the app is left.
        launch();
        leaveApp();
        assertNull(island());
        service.destroy();
        // Reset so that the next launch builds a fresh service instead of sending intents to the
        // destroyed one.
        service = null;

        ShadowSettings.setCanDrawOverlays(true);
        ShadowBuild.setManufacturer("Realme");
        // With this manufacturer set, no window is added at launch.
        launch();
        assertNull(island());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("HONOR");
        // hasBuiltInDynamicIsland is checked directly with the brand set as well, without
        // launching again.
        assertTrue(DynamicIslandService.hasBuiltInDynamicIsland());
    }

    @Test
    public void trackUpdateFillsCard() {
        launch();
        updateTrack("{\"title\":\"Lagu\",\"artist\":\"Penyanyi\",\"duration\":240,\"position\":65,"
                + "\"isPlaying\":true,\"isLiked\":true}");
        assertEquals("Lagu", text(R.id.tv_card_title));
        assertEquals("Penyanyi", text(R.id.tv_card_artist));
        // Position 65 s shows as 1:05, and the remaining 240 - 65 = 175 s shows as -2:55.
        assertEquals("1:05", text(R.id.tv_card_cur_time));
        assertEquals("-2:55", text(R.id.tv_card_rem_time));
        SeekBar seekBar = view(R.id.seeker_card);
        assertEquals(240, seekBar.getMax());
        assertEquals(65, seekBar.getProgress());
        // isPlaying true shows the pause icon, and isLiked true shows the gold star.
        assertEquals(R.drawable.ic_apple_pause, iconOf(R.id.btn_card_play));
        assertEquals(R.drawable.ic_star_gold, iconOf(R.id.btn_card_star));

        // Unknown duration, and a position past the end.
        updateTrack("{\"duration\":0,\"position\":30}");
        // The remaining time would be -30 s, but it shows -0:00, and with no duration the bar
        // falls back to a max of 100.
        assertEquals("-0:00", text(R.id.tv_card_rem_time));
        assertEquals(100, seekBar.getMax());
        // Fields missing from this update arrive as false, so the play icon and the outline star
        // come back.
        assertEquals(R.drawable.ic_apple_play, iconOf(R.id.btn_card_play));
        assertEquals(R.drawable.ic_star_outline, iconOf(R.id.btn_card_star));
    }

    @Test
    public void playStateFromPageWaitsOutTap() throws InterruptedException {
        launch();
        leaveApp();
        tapPill();
        // Clicking play flips the icon at once to pause; a page report of isPlaying false that
        // arrives right after is ignored.
        view(R.id.btn_card_play).performClick();
        updateTrack("{\"isPlaying\":false}");
        assertEquals(R.drawable.ic_apple_pause, iconOf(R.id.btn_card_play));
        Thread.sleep(1300); // the service times the window by the wall clock
        updateTrack("{\"isPlaying\":false}");
        // The same report, sent after the 1.3 s wait, is applied.
        assertEquals(R.drawable.ic_apple_play, iconOf(R.id.btn_card_play));
    }

    @Test
    public void coverFetchedAndKeptOnFailure() throws Exception {
        // Serves a 7x5 PNG and a 404 from a local server on a free port (port 0). It checks that
        // the cover reaches both the card and the pill, and that a failed fetch keeps the old
        // cover.
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        CountDownLatch missingServed = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.createContext("/missing.png", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            missingServed.countDown();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            launch();
            updateTrack("{\"cover\":\"" + base + "/cover.png\"}");
            // The load finishes outside the test's direct control, so the test polls for up to 5
            // s, sleeping 20 ms and draining the looper each round.
            long deadline = System.currentTimeMillis() + 5000;
            while (!(((ImageView) view(R.id.img_card_cover)).getDrawable() instanceof BitmapDrawable)
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            Drawable cover = ((ImageView) view(R.id.img_card_cover)).getDrawable();
            // Width 7 shows that the bitmap is the served image and not a placeholder.
            assertEquals(7, ((BitmapDrawable) cover).getBitmap().getWidth());
            assertTrue(((ImageView) view(R.id.img_pill_cover)).getDrawable() instanceof BitmapDrawable);

            updateTrack("{\"cover\":\"" + base + "/missing.png\"}");
            // Waits until the server has really answered 404, then gives the app 300 ms of real
            // time before checking.
            assertTrue(missingServed.await(5, TimeUnit.SECONDS));
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            // assertSame: the card must still hold the very same drawable object.
            assertSame(cover, ((ImageView) view(R.id.img_card_cover)).getDrawable());
        } finally {
            // Stops the server even when an assert fails, so it does not outlive the test.
            server.stop(0);
        }
    }

    @Test
    public void quickTapExpandsCardAndCardTapCollapses() throws InterruptedException {
        launch();
        leaveApp();
        // A long press and a drag leave the pill as it is.
        touchPill(MotionEvent.ACTION_DOWN, 20);
        // The first pair is a press held for 650 ms; the second is a release dp(31) below its
        // press.
        Thread.sleep(650);
        touchPill(MotionEvent.ACTION_UP, 20);
        touchPill(MotionEvent.ACTION_DOWN, 20);
        touchPill(MotionEvent.ACTION_UP, 20 + dp(31));
        idle(300);
        assertEquals(View.GONE, view(R.id.island_card).getVisibility());
        assertEquals(dp(208), params().width);

        tapPill();
        // A quick tap opens the card and widens the window to 352 dp, with the height set to wrap
        // content.
        assertEquals(View.VISIBLE, view(R.id.island_card).getVisibility());
        assertEquals(dp(352), params().width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params().height);

        // Tapping the card itself collapses it back to the 208 by 56 dp pill after 300 ms.
        view(R.id.island_card).performClick();
        idle(300);
        assertEquals(View.GONE, view(R.id.island_card).getVisibility());
        assertEquals(dp(208), params().width);
        assertEquals(dp(56), params().height);
    }

    @Test
    public void cardButtonsDriveThePage() {
        launch();
        leaveApp();
        tapPill();
        view(R.id.btn_card_play).performClick();
        // Each button updates its icon at once and runs the matching page script.
        assertEquals(R.drawable.ic_apple_pause, iconOf(R.id.btn_card_play));
        assertTrue(lastScript().contains("window.player.togglePlay()"));
        view(R.id.btn_card_play).performClick();
        assertEquals(R.drawable.ic_apple_play, iconOf(R.id.btn_card_play));

        view(R.id.btn_card_next).performClick();
        // Next shows the pause icon even though play was toggled off just before; prev does the
        // same after another toggle.
        assertEquals(R.drawable.ic_apple_pause, iconOf(R.id.btn_card_play));
        assertTrue(lastScript().contains("window.player.next()"));
        view(R.id.btn_card_play).performClick();
        view(R.id.btn_card_prev).performClick();
        assertEquals(R.drawable.ic_apple_pause, iconOf(R.id.btn_card_play));
        assertTrue(lastScript().contains("window.player.prev()"));

        view(R.id.btn_card_star).performClick();
        // The star starts as the outline, so one click turns it gold.
        assertEquals(R.drawable.ic_star_gold, iconOf(R.id.btn_card_star));
        assertTrue(lastScript().contains("window.toggleTrackLike"));

        // The app button and the card header both close the card and start MainActivity with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires for an activity started from a service
        // context.
        view(R.id.btn_card_app).performClick();
        idle(300);
        assertEquals(View.GONE, view(R.id.island_card).getVisibility());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        tapPill();
        view(R.id.card_header_row).performClick();
        idle(300);
        assertEquals(View.GONE, view(R.id.island_card).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void seekBarDragShowsTimesAndSeeksOnRelease() {
        launch();
        // Track data is set before leaving, so the card opens with duration 200 and position 10.
        updateTrack("{\"duration\":200,\"position\":10}");
        leaveApp();
        tapPill();
        SeekBar seekBar = view(R.id.seeker_card);
        // Touches run along the bar's middle row; a drag from the centre to the last pixel should
        // put progress past 150 of 200.
        int y = seekBar.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, seekBar.getWidth() - 1f, y, 0));
        int seconds = seekBar.getProgress();
        assertTrue(seconds > 150);
        // While dragging, the labels follow the thumb: for example, 190 s shows 3:10 and -0:10.
        assertEquals(String.format("%d:%02d", seconds / 60, seconds % 60),
                text(R.id.tv_card_cur_time));
        int rem = 200 - seconds;
        assertEquals(String.format("-%d:%02d", rem / 60, rem % 60),
                text(R.id.tv_card_rem_time));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() - 1f, y, 0));
        // Releasing sends the dragged seconds to the page as the audio's currentTime.
        assertTrue(lastScript().contains("currentTime = " + seconds + ";"));
    }

    @Test
    public void landscapeHidesIslandAndPortraitShowsItInBackground() {
        // The accelerometer is registered before launch, while the service does not exist yet, so
        // it is there when the service starts.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        launch();
        leaveApp();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Configuration changes are passed to the service directly; landscape hides the island,
        // and even an explicit show intent keeps it hidden until portrait returns.
        service.get().onConfigurationChanged(config);
        idle(0);
        assertEquals(View.GONE, island().getVisibility());
        service.withIntent(new Intent(DynamicIslandService.ACTION_SHOW_ISLAND)).startCommand(0, 0);
        assertEquals(View.GONE, island().getVisibility());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.get().onConfigurationChanged(config);
        idle(0);
        assertEquals(View.VISIBLE, island().getVisibility());

        // The accelerometer: 90 and 270 degrees are landscape, 0 is portrait.
        tilt(-9.8f, 0f);
        assertEquals(View.GONE, island().getVisibility());
        tilt(0f, 9.8f);
        assertEquals(View.VISIBLE, island().getVisibility());
        tilt(9.8f, 0f);
        assertEquals(View.GONE, island().getVisibility());

        // While the app is in the foreground, portrait does not show the island.
        activity.resume();
        deliver();
        tilt(0f, 9.8f);
        assertEquals(View.GONE, island().getVisibility());
    }

    private void tilt(float x, float y) {
        // Sends one reading, with gravity given as x and y, to every registered listener, then
        // runs what the listener posted.
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, 0f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        idle(0);
    }

    @Test
    public void windowFollowsFirstCameraCutout() {
        launch();
        // A top cutout from x 200 to 280, reaching y 100, flush with the top edge, with insets of
        // 40 left and 100 top.
        giveCutout(null, new Rect(200, 0, 280, 100));
        // Leaving recomputes the window position from the injected insets; at density 1 the
        // expected y is 100 - min(40, 7) - 21 = 72.
        leaveApp();
        // Flush with the top: aimed 7 dp above its bottom, less half the 42 dp pill.
        assertEquals(100 - Math.min(40, dp(7)) - dp(42) / 2, params().y);

        // A cutout below the top edge, listed first, is centred on.
        activity.resume();
        deliver();
        giveCutout(new Rect(0, 300, 40, 360), new Rect(200, 0, 280, 100));
        leaveApp();
        // The first listed rect spans y 300 to 360, centred at 330, so at density 1 y is 330 - 21
        // = 309.
        assertEquals(330 - dp(42) / 2, params().y);
    }

    /** Robolectric's window session reports no display cutout, so the window's last insets get one. */
    private void giveCutout(Rect left, Rect top) {
        // Writes the private field on the island's view root by reflection; the left rect may be
        // null, which leaves only the top cutout.
        ReflectionHelpers.setField(island().getViewRootImpl(), "mLastWindowInsets", new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(40, 100, 0, 0), left, top, null, null)).build());
    }
}
