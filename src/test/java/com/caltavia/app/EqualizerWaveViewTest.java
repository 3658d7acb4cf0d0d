/*
 * Draws EqualizerWaveView onto a recording canvas to check its bars. There are four rounded bars
 * that rest at a fixed height, change height over time while playing but stay centred, go back to
 * rest when paused, and stop changing once the view is removed from its window.
 */
package com.caltavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EqualizerWaveViewTest {

    /** The bars that the view draws, at 80x40 px. */
    private static List<RectF> bars(EqualizerWaveView view) {
        List<RectF> bars = new ArrayList<>();
        // The canvas checks that every corner radius is 5 px and stores a copy of each rect, so
        // later draws cannot change what was recorded.
        view.draw(new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                assertEquals(5f, rx, 0f);
                bars.add(new RectF(rect));
            }
        });
        return bars;
    }

    @Test
    public void barsMoveWhilePlayingAndRestWhenPaused() {
        EqualizerWaveView view = new EqualizerWaveView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 80, 40);
        List<RectF> resting = bars(view);
        assertEquals(4, resting.size());
        for (int i = 0; i < 4; i++) {
            // At 80 px wide, each bar is 10 px wide in a 20 px slot, starting 5 px in; at rest it
            // is 7.2 px tall and centred on y 20.
            assertEquals(new RectF(5 + 20 * i, 16.4f, 15 + 20 * i, 23.6f), resting.get(i));
        }

        view.setPlaying(true);
        ShadowLooper.idleMainLooper();
        List<RectF> first = bars(view);
        // After 60 ms of looper time the heights differ again, yet every bar stays centred on y
        // 20.
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        List<RectF> second = bars(view);
        for (int i = 0; i < 4; i++) {
            assertNotEquals(resting.get(i).height(), first.get(i).height(), 0f);
            assertNotEquals(first.get(i).height(), second.get(i).height(), 0f);
            assertEquals(20f, second.get(i).centerY(), 0.001f);
        }

        view.setPlaying(false);
        assertEquals(resting, bars(view));
    }

    @Test
    public void barsStopOnceTheViewLeavesItsWindow() {
        WindowManager windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        EqualizerWaveView view = new EqualizerWaveView(RuntimeEnvironment.getApplication());
        windowManager.addView(view, new WindowManager.LayoutParams(80, 40,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT));
        view.setPlaying(true);
        ShadowLooper.idleMainLooper();
        // Removing the view detaches it; the bars then stay the same across 60 ms of looper time.
        windowManager.removeView(view);
        ShadowLooper.idleMainLooper();
        List<RectF> detached = bars(view);
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        assertEquals(detached, bars(view));
    }
}
