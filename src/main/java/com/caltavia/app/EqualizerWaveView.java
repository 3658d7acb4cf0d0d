/*
 * Draws four rounded bars, centred vertically and horizontally, whose heights are fractions of the
 * view height. setPlaying starts a self-reposting runnable that eases each bar toward a random
 * target, or stops it and drops the bars back to their resting height of 0.18.
 */
package com.caltavia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerWaveView extends View {
    
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    private boolean isPlaying = false;
    /**
     * Fractions of the view height. onDraw clamps each one to the range 0.12–1.0 before drawing.
     */
    private final float[] barHeights = {0.18f, 0.18f, 0.18f, 0.18f}; // Initial dormant state
    private final float[] targetHeights = {0.18f, 0.18f, 0.18f, 0.18f};
    
    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            if (isPlaying) {
                for (int i = 0; i < barHeights.length; i++) {
                    // Randomly calculate target heights to create lively waveform motion
                    if (Math.abs(barHeights[i] - targetHeights[i]) < 0.08f) {
                        targetHeights[i] = (float) Math.random() * 0.8f + 0.2f;
                    }
                    // Move each bar a fixed fraction toward its target
                    barHeights[i] += (targetHeights[i] - barHeights[i]) * 0.35f;
                }
                invalidate();
                // The runnable re-posts itself every 60 ms only while playing. Pausing or detaching
                // the view ends the loop.
                handler.postDelayed(this, 60); // Next frame in 60ms
            } else {
                // Return to dormant base heights when paused
                for (int i = 0; i < barHeights.length; i++) {
                    barHeights[i] = 0.18f;
                }
                invalidate();
            }
        }
    };
    
    public EqualizerWaveView(Context context) {
        super(context);
        init();
    }
    
    public EqualizerWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        paint.setColor(Color.parseColor("#10b981")); // Waveform green
        paint.setStyle(Paint.Style.FILL);
    }
    
    public void setPlaying(boolean playing) {
        this.isPlaying = playing;
        // Removing the pending runnable before posting keeps only one loop running, even if
        // setPlaying(true) is called repeatedly.
        handler.removeCallbacks(animator);
        if (!playing) {
            for (int i = 0; i < barHeights.length; i++) {
                barHeights[i] = 0.18f;
            }
            invalidate();
        } else {
            handler.post(animator);
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detach the loop stays stopped. Reattaching does not restart it until
        // setPlaying(true) is called again.
        handler.removeCallbacks(animator);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        
        if (width == 0 || height == 0) return;
        
        int barCount = barHeights.length;
        // Each bar is width/8 wide, with gaps of the same size: four bars and three gaps fill 7/8
        // of the width, leaving 1/16 on each side. For width 160 the bars are 20 wide, the total
        // is 140 and startX is 10. A corner radius of half the bar width gives the bars round
        // ends.
        float barWidth = width / (barCount * 2f);
        float spacing = barWidth;
        float totalWidth = barCount * barWidth + (barCount - 1) * spacing;
        float startX = (width - totalWidth) / 2f;
        
        for (int i = 0; i < barCount; i++) {
            float h = Math.max(0.12f, Math.min(1.0f, barHeights[i]));
            float barHPx = h * height;
            float left = startX + i * (barWidth + spacing);
            float top = (height - barHPx) / 2f;
            
            rect.set(left, top, left + barWidth, top + barHPx);
            canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, paint);
        }
    }
}
