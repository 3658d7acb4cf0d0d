/*
 * Runs as a foreground service that shows a floating pill near the top of the screen mirroring the
 * app's playback state, and expands it into a card with playback controls. onCreate posts the
 * ongoing notification, builds the overlay hidden and starts orientation tracking. onStartCommand
 * then receives show, hide and track-update intents; updates copy their extras into fields, and
 * updateUI pushes them to the views on the main thread. Taps on the card's controls update local
 * state first and then forward actions through MainActivity's static methods. The overlay is shown
 * only in portrait, while the app is not in the foreground, with overlay permission granted, and
 * on devices not matched by hasBuiltInDynamicIsland.
 */
package com.caltavia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Not bindable; clients drive it only through startService intents carrying one of the three
 * actions below, and all view work happens on the main looper.
 */
public class DynamicIslandService extends Service {
    
    /**
     * Sent when the app leaves the foreground; shows the collapsed pill if the other visibility
     * conditions hold.
     */
    public static final String ACTION_SHOW_ISLAND = "com.caltavia.app.SHOW_ISLAND";
    /**
     * Sent when the app returns to the foreground; hides the overlay.
     */
    public static final String ACTION_HIDE_ISLAND = "com.caltavia.app.HIDE_ISLAND";
    /**
     * Carries title, artist, cover, duration, position, isLiked and isPlaying extras.
     */
    public static final String ACTION_UPDATE_TRACK = "com.caltavia.app.UPDATE_TRACK";
    
    /**
     * windowManager, params and every view field stay null when setupOverlay returns early, which
     * is why later methods check them for null.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private View overlayView;
    private View pillView;
    private View cardView;
    private View pillTouchTarget; // Touch area over the collapsed pill
    
    private boolean isExpanded = false;
    private boolean isPlaying = false;
    /**
     * Time of the last local play, prev or next tap; onStartCommand uses it to ignore
     * contradicting isPlaying values for 1200 ms.
     */
    private long lastUserPlayToggleTime = 0;
    private boolean isLiked = false;
    /**
     * True while the seek bar thumb is held, so updateUI does not move the bar under the user's
     * finger.
     */
    private boolean isUserSeeking = false;
    /**
     * Set by the show and hide actions; handleOrientationChange reads it so rotating back to
     * portrait does not reveal the island over the app.
     */
    private boolean isAppInForeground = false;
    
    /**
     * Placeholders shown in the notification until the first track update arrives.
     */
    private String currentTitle = "CaltaVia";
    private String currentArtist = "Musik Privat Kelas";
    private String currentCoverUrl = "";
    private int durationSec = 0;
    private int positionSec = 0;
    
    // UI Widgets
    private ImageView imgPillCover;
    private EqualizerWaveView wavePill;
    
    private ImageView imgCardCover;
    private TextView tvCardTitle;
    private TextView tvCardArtist;
    private TextView tvCardCurTime;
    private TextView tvCardRemTime;
    private SeekBar seekerCard;
    private ImageView btnCardStar;
    private ImageView btnCardPrev;
    private ImageView btnCardPlay;
    private ImageView btnCardNext;
    private ImageView btnCardApp;
    private EqualizerWaveView waveCard;
    
    /**
     * Used to move UI work from the cover-loading thread and from orientation callbacks onto the
     * main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lowercases Build.MANUFACTURER and Build.BRAND and checks each for fixed substrings; a null
     * field becomes an empty string, which matches none of them. A true result suppresses the
     * overlay entirely.
     */
    public static boolean hasBuiltInDynamicIsland() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "";
        
        return manufacturer.contains("tecno") || 
               manufacturer.contains("infinix") || 
               manufacturer.contains("itel") || 
               manufacturer.contains("transsion") ||
               manufacturer.contains("realme") || 
               manufacturer.contains("honor") ||
               manufacturer.contains("nubia") ||
               brand.contains("tecno") || 
               brand.contains("infinix") || 
               brand.contains("realme") || 
               brand.contains("honor") ||
               brand.contains("nubia");
    }

    private OrientationEventListener orientationEventListener;
    /**
     * Shared by the sensor listener and onConfigurationChanged, so a rotation reported by both
     * triggers handleOrientationChange only once.
     */
    private int currentOrientation = Configuration.ORIENTATION_PORTRAIT;

    @Override
    public void onCreate() {
        // The channel must exist before startForeground posts a notification that names it.
        super.onCreate();
        createNotificationChannel();
        // Id 101 is reused by onStartCommand's notify call, which replaces this notification with
        // the current track text.
        startForeground(101, buildNotification());
        // The overlay is built before the orientation listener because the listener's handler
        // touches overlayView.
        setupOverlay();
        setupOrientationListener();
    }
    
    private void createNotificationChannel() {
        // The id "caltavia_playback" must match the one passed to NotificationCompat.Builder.
        // Re-creating an existing channel on each onCreate is a no-op.
        NotificationChannel channel = new NotificationChannel(
                "caltavia_playback",
                "CaltaVia Dynamic Island",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Layanan Pemutar Latar Belakang & Dynamic Island");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Reads currentTitle and currentArtist at call time, so it is rebuilt after every track
     * update; tapping it opens MainActivity.
     */
    private Notification buildNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        
        return new NotificationCompat.Builder(this, "caltavia_playback")
                .setContentTitle(currentTitle)
                .setContentText(currentArtist)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
    
    /**
     * Builds the window at collapsed-pill size, wires all touch and click handlers, then attaches
     * the view hidden. Without overlay permission, or on matched devices, it returns before
     * creating anything.
     */
    private void setupOverlay() {
        if (hasBuiltInDynamicIsland()) return; // Built-in OS handles it
        if (!Settings.canDrawOverlays(this)) return;
        
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        
        // The window itself is resized between pill and card sizes by expandWithSpring and
        // collapseWithSpring.
        params = new WindowManager.LayoutParams(
                dpToPx(208), // Collapsed pill width
                dpToPx(56),  // Collapsed pill height
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the window extend into the cutout area, so adjustCutoutPosition can centre the
            // pill on the camera.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Fallback offset; adjustCutoutPosition overrides it once insets are known.
        params.y = dpToPx(8);
        
        // Null parent because the inflated view becomes the root of its own window.
        overlayView = LayoutInflater.from(this).inflate(R.layout.overlay_dynamic_island, null);
        
        // Find views
        pillTouchTarget = overlayView.findViewById(R.id.pill_touch_target);
        pillView = overlayView.findViewById(R.id.island_pill);
        cardView = overlayView.findViewById(R.id.island_card);
        
        imgPillCover = overlayView.findViewById(R.id.img_pill_cover);
        wavePill = overlayView.findViewById(R.id.wave_pill);
        
        imgCardCover = overlayView.findViewById(R.id.img_card_cover);
        tvCardTitle = overlayView.findViewById(R.id.tv_card_title);
        tvCardArtist = overlayView.findViewById(R.id.tv_card_artist);
        tvCardCurTime = overlayView.findViewById(R.id.tv_card_cur_time);
        tvCardRemTime = overlayView.findViewById(R.id.tv_card_rem_time);
        seekerCard = overlayView.findViewById(R.id.seeker_card);
        btnCardStar = overlayView.findViewById(R.id.btn_card_star);
        btnCardPrev = overlayView.findViewById(R.id.btn_card_prev);
        btnCardPlay = overlayView.findViewById(R.id.btn_card_play);
        btnCardNext = overlayView.findViewById(R.id.btn_card_next);
        btnCardApp = overlayView.findViewById(R.id.btn_card_app);
        waveCard = overlayView.findViewById(R.id.wave_card);
        
        // Touch listener for root / pill target to trigger spring animation expand
        View.OnTouchListener springTouchListener = new View.OnTouchListener() {
            // One listener instance is shared by the touch target and the pill, so both read the
            // same press start values.
            private float downY;
            private long downTime;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true on down is required to receive the later up and cancel
                    // events; the slight shrink gives press feedback.
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getRawY();
                        downTime = System.currentTimeMillis();
                        pillView.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).start();
                        return true;
                    case MotionEvent.ACTION_UP:
                        pillView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                        long duration = System.currentTimeMillis() - downTime;
                        float dragDy = Math.abs(event.getRawY() - downY);
                        // A tap expands only if it lasted under 600 ms and moved under 30 dp
                        // vertically. At density 3 the limit is 90 px, so a 400 ms press drifting
                        // 40 px expands, while a 700 ms press does not.
                        if (duration < 600 && dragDy < dpToPx(30)) {
                            expandWithSpring();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        pillView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                        return true;
                }
                // Moves and other actions fall through unhandled.
                return false;
            }
        };
        if (pillTouchTarget != null) {
            pillTouchTarget.setOnTouchListener(springTouchListener);
        }
        pillView.setOnTouchListener(springTouchListener);
        
        // Card listener to collapse when clicked or tapped anywhere (except action buttons/seekbar)
        cardView.setOnClickListener(v -> collapseWithSpring());

        
        // Header row open app click
        View headerRow = overlayView.findViewById(R.id.card_header_row);
        if (headerRow != null) {
            headerRow.setOnClickListener(v -> openCaltaViaApp());
        }
        btnCardApp.setOnClickListener(v -> openCaltaViaApp());
        
        // Playback action buttons
        btnCardPlay.setOnClickListener(v -> {
            isPlaying = !isPlaying;
            lastUserPlayToggleTime = System.currentTimeMillis();
            updatePlayPauseUI();
            MainActivity.sendPlayerAction("togglePlay");
        });
        // Skipping tracks is shown as playing right away, under the same 1200 ms guard as the play
        // button.
        btnCardPrev.setOnClickListener(v -> {
            isPlaying = true;
            lastUserPlayToggleTime = System.currentTimeMillis();
            updatePlayPauseUI();
            MainActivity.sendPlayerAction("prevTrack");
        });
        btnCardNext.setOnClickListener(v -> {
            isPlaying = true;
            lastUserPlayToggleTime = System.currentTimeMillis();
            updatePlayPauseUI();
            MainActivity.sendPlayerAction("nextTrack");
        });
        // Toggled locally first; the next track update's isLiked extra overwrites it.
        btnCardStar.setOnClickListener(v -> {
            isLiked = !isLiked;
            updateStarIcon();
            MainActivity.sendPlayerAction("toggleLike");
        });
        
        // Seeker bar listener
        seekerCard.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are mirrored here; updateUI sets the labels itself when it moves
                // the bar. With durationSec 200 and progress 75, the labels read 1:15 and -2:05.
                if (fromUser) {
                    tvCardCurTime.setText(formatTime(progress));
                    int rem = Math.max(0, durationSec - progress);
                    tvCardRemTime.setText("-" + formatTime(rem));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { isUserSeeking = true; }
            // Progress is in seconds because updateUI sets the bar's max to durationSec, or to 100
            // when the duration is 0.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                isUserSeeking = false;
                MainActivity.sendSeekAction(seekBar.getProgress());
            }
        });
        
        // Stays hidden until a show action arrives.
        overlayView.setVisibility(View.GONE);
        windowManager.addView(overlayView, params);
        updatePlayPauseUI();
        // Runs after addView so the view is attached when the posted inset query executes.
        adjustCutoutPosition();
    }
    
    /**
     * Null checks cover the case where setupOverlay built no views.
     */
    private void updatePlayPauseUI() {
        if (btnCardPlay != null) {
            btnCardPlay.setImageResource(isPlaying ? R.drawable.ic_apple_pause : R.drawable.ic_apple_play);
        }
        if (wavePill != null) wavePill.setPlaying(isPlaying);
        if (waveCard != null) waveCard.setPlaying(isPlaying);
    }
    
    private void setupOrientationListener() {
        // Seeded from the current configuration so the first sensor reading fires only if it
        // differs.
        currentOrientation = getResources().getConfiguration().orientation;
        // Construction and enabling are wrapped because a failure here leaves the service running
        // without sensor-based rotation, relying on onConfigurationChanged alone.
        try {
            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN) return;
                    int newOrientation;
                    // Tilts of 65 to 115 and 245 to 295 degrees count as landscape, everything
                    // else as portrait; 90 gives landscape and 200 gives portrait.
                    if ((orientation >= 65 && orientation <= 115) || (orientation >= 245 && orientation <= 295)) {
                        newOrientation = Configuration.ORIENTATION_LANDSCAPE;
                    } else {
                        newOrientation = Configuration.ORIENTATION_PORTRAIT;
                    }
                    // Fires only on a change between the two classes, not on every sensor reading.
                    if (newOrientation != currentOrientation) {
                        currentOrientation = newOrientation;
                        handleOrientationChange(currentOrientation);
                    }
                }
            };
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }
        } catch (Exception ignored) {}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Catches rotations the sensor listener misses or cannot detect.
        if (newConfig.orientation != currentOrientation) {
            currentOrientation = newConfig.orientation;
            handleOrientationChange(currentOrientation);
        }
    }
    
    private void handleOrientationChange(int orientation) {
        // Posted so the view changes run on the main looper whichever path reported the rotation.
        mainHandler.post(() -> {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (overlayView != null) overlayView.setVisibility(View.GONE);
            } else {
                // Same conditions as the show action, plus the app-in-foreground check, so
                // rotating back to portrait restores the pill only when it was meant to be
                // visible.
                if (overlayView != null && !isAppInForeground && Settings.canDrawOverlays(this) && !hasBuiltInDynamicIsland()) {
                    overlayView.setVisibility(View.VISIBLE);
                    // The island always reappears collapsed.
                    if (isExpanded) collapseWithSpring();
                    adjustCutoutPosition();
                }
            }
        });
    }
    
    private void adjustCutoutPosition() {
        if (windowManager == null || overlayView == null) return;
        // Posted to the view so root window insets are available once it is attached and laid out.
        overlayView.post(() -> {
            try {
                int defaultTop = dpToPx(8);
                // Visual pill height used for centring, smaller than the 56 dp window height.
                int pillRealHeight = dpToPx(42);
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowInsets insets = overlayView.getRootWindowInsets();
                    if (insets != null) {
                        DisplayCutout cutout = insets.getDisplayCutout();
                        if (cutout != null) {
                            List<Rect> cutoutRects = cutout.getBoundingRects();
                            if (cutoutRects != null && !cutoutRects.isEmpty()) {
                                // Only the first bounding rect is used.
                                Rect camRect = cutoutRects.get(0);
                                int targetCamCenterY;
                                // A cutout starting below the edge is centred on directly; one
                                // touching the top edge uses its bottom minus the smaller of half
                                // its width and 7 dp. At density 3, a rect from 0 to 120 that is
                                // 90 wide gives 120 - min(45, 21) = 99, then 99 - 63 = 36 px.
                                if (camRect.top > 0) {
                                    targetCamCenterY = camRect.centerY();
                                } else {
                                    int inset = Math.min(camRect.width() / 2, dpToPx(7));
                                    targetCamCenterY = camRect.bottom - inset;
                                }
                                int properY = targetCamCenterY - (pillRealHeight / 2);
                                int minTop = dpToPx(7);
                                // Never higher than 7 dp; a rect from 30 to 120 gives centre 75,
                                // then 75 - 63 = 12, raised to 21 px.
                                defaultTop = Math.max(minTop, properY);
                            }
                        }
                    }
                }
                // Skips the window relayout when the offset is unchanged.
                if (params.y != defaultTop) {
                    params.y = defaultTop;
                    windowManager.updateViewLayout(overlayView, params);
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Guarded so repeated taps do nothing while expanded; the window is widened to 352 dp with
     * wrap-content height before the card animates.
     */
    private void expandWithSpring() {
        if (isExpanded) return;
        isExpanded = true;
        
        // Hide touch target and reveal real content cards
        if (pillTouchTarget != null) pillTouchTarget.setVisibility(View.GONE);
        cardView.setVisibility(View.VISIBLE);
        
        // Dynamically resize Window parameters to WRAP_CONTENT card size
        params.width = dpToPx(352);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowManager.updateViewLayout(overlayView, params);
        
        // Run fast spring/overshoot scaling animation
        cardView.setScaleX(0.75f);
        cardView.setScaleY(0.75f);
        cardView.setAlpha(0.2f);
        
        cardView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(240)
                .setInterpolator(new OvershootInterpolator(1.2f))
                .start();
    }
    
    /**
     * The flag clears at once so repeated calls are ignored, but the window shrinks only in the
     * end action, after the card has faded, so the card is not clipped mid-animation.
     */
    private void collapseWithSpring() {
        if (!isExpanded) return;
        isExpanded = false;
        
        // Run fast, subtle opacity + scaling collapse animation
        cardView.animate()
                .scaleX(0.75f)
                .scaleY(0.75f)
                .alpha(0f)
                .setDuration(180)
                .withEndAction(() -> {
                    cardView.setVisibility(View.GONE);
                    if (pillTouchTarget != null) pillTouchTarget.setVisibility(View.VISIBLE);
                    
                    // Restores the same 208 by 56 dp size set in setupOverlay.
                    params.width = dpToPx(208);
                    params.height = dpToPx(56);
                    windowManager.updateViewLayout(overlayView, params);
                    
                    // Pops the pill back in after the card is gone.
                    pillView.setScaleX(0.85f);
                    pillView.setScaleY(0.85f);
                    pillView.setAlpha(0.3f);
                    pillView.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(160).start();
                })
                .start();
    }
    
    private void openCaltaViaApp() {
        // Collapses first so the card is not left open when the user comes back.
        collapseWithSpring();
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses an
        // existing top instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action, including the null intent of a sticky restart, change
        // nothing.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (ACTION_SHOW_ISLAND.equals(action)) {
                isAppInForeground = false;
                // Shown only in portrait; an expanded card is collapsed so the island starts as
                // the pill.
                if (currentOrientation != Configuration.ORIENTATION_LANDSCAPE && overlayView != null && Settings.canDrawOverlays(this) && !hasBuiltInDynamicIsland()) {
                    overlayView.setVisibility(View.VISIBLE);
                    if (isExpanded) collapseWithSpring();
                    adjustCutoutPosition();
                }
            } else if (ACTION_HIDE_ISLAND.equals(action)) {
                isAppInForeground = true;
                if (overlayView != null) {
                    overlayView.setVisibility(View.GONE);
                    // Collapse still runs, so isExpanded is reset while hidden.
                    if (isExpanded) collapseWithSpring();
                }
            } else if (ACTION_UPDATE_TRACK.equals(action)) {
                // Missing extras leave these null. updateUI falls back to "CaltaVia" and "", and a
                // null cover skips loading.
                currentTitle = intent.getStringExtra("title");
                currentArtist = intent.getStringExtra("artist");
                currentCoverUrl = intent.getStringExtra("cover");
                durationSec = intent.getIntExtra("duration", 0);
                positionSec = intent.getIntExtra("position", 0);
                isLiked = intent.getBooleanExtra("isLiked", false);
                
                boolean newIsPlaying = intent.getBooleanExtra("isPlaying", false);
                // A reported state is taken if no local tap happened in the last 1200 ms or it
                // agrees with local state. After tapping play, a paused report 500 ms later is
                // ignored, and the same report at 1300 ms is accepted.
                if (System.currentTimeMillis() - lastUserPlayToggleTime > 1200 || newIsPlaying == isPlaying) {
                    isPlaying = newIsPlaying;
                }
                
                updateUI();
                NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Replaces the foreground notification so it shows the new title and artist.
                if (mgr != null) mgr.notify(101, buildNotification());
            }
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    
    private void updateUI() {
        // Without an overlay only the notification reflects updates.
        if (overlayView == null) return;
        // Posted so view updates run on the main looper after the fields have been copied.
        mainHandler.post(() -> {
            if (tvCardTitle != null) tvCardTitle.setText(currentTitle != null ? currentTitle : "CaltaVia");
            if (tvCardArtist != null) tvCardArtist.setText(currentArtist != null ? currentArtist : "");
            
            if (tvCardCurTime != null) tvCardCurTime.setText(formatTime(positionSec));
            int rem = Math.max(0, durationSec - positionSec);
            if (tvCardRemTime != null) tvCardRemTime.setText("-" + formatTime(rem));
            
            // While the user is dragging, the bar and its labels keep the drag position until
            // onStopTrackingTouch.
            if (seekerCard != null && !isUserSeeking) {
                seekerCard.setMax(durationSec > 0 ? durationSec : 100);
                seekerCard.setProgress(positionSec);
            }
            
            updatePlayPauseUI();
            updateStarIcon();
            
            // Empty or null cover URLs keep the previous image.
            if (currentCoverUrl != null && !currentCoverUrl.isEmpty()) {
                loadCoverBitmap(currentCoverUrl);
            }
        });
    }
    
    private void updateStarIcon() {
        if (btnCardStar != null) {
            btnCardStar.setImageResource(isLiked ? R.drawable.ic_star_gold : R.drawable.ic_star_outline);
        }
    }
    
    /**
     * Downloads on a new thread and applies the bitmap on the main thread only if the URL is still
     * current, so a slow earlier download cannot replace a newer cover. Any failure is ignored and
     * leaves the old image.
     */
    private void loadCoverBitmap(String urlStr) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                mainHandler.post(() -> {
                    if (bitmap != null && urlStr.equals(currentCoverUrl)) {
                        if (imgPillCover != null) imgPillCover.setImageBitmap(bitmap);
                        if (imgCardCover != null) imgCardCover.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }
    
    /**
     * Minutes are not wrapped into hours: 125 gives 2:05 and 3725 gives 62:05.
     */
    private String formatTime(int totalSec) {
        int m = totalSec / 60;
        int s = totalSec % 60;
        return String.format(Locale.getDefault(), "%d:%02d", m, s);
    }
    
    private int dpToPx(int dp) {
        // Rounded to the nearest pixel; 208 dp at density 2.75 is 572 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sensor listener is disabled so it stops calling into the destroyed service.
        if (orientationEventListener != null) orientationEventListener.disable();
        if (overlayView != null && windowManager != null) {
            // Removing the view detaches the overlay window; clearing the field makes later posted
            // tasks skip their null-guarded work.
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
