/*
 * Draws a pill-shaped track across the whole view, then a second pill for the fill, then the
 * rounded percentage inside the fill's right end. All sizes come from the height, and the text
 * comes from the progress alone.
 */
package com.obrazo.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.obrazo.R;

/**
 * A rounded bar filled to its progress, a fraction from 0 to 1, with the percentage written at
 * the end of the fill.
 */
public class TextAlignedRoundCornerProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress;

    public TextAlignedRoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.colorNavigationDivider));
        fillPaint.setColor(ContextCompat.getColor(context, R.color.selectedMenuItemColor));
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // The fill is never shorter than one full circle, so progress 0 still shows a round cap.
        // For example, height 20, width 200 and progress 0.05 give 10, which is raised to 20.
        float end = Math.max(2 * radius, getWidth() * progress);
        rect.set(0, 0, end, getHeight());
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        textPaint.setTextSize(getHeight() * 0.6f);
        // The text is right-aligned a quarter of the height in from the fill's end. Progress 0.125
        // prints 13%, because Math.round rounds 12.5 up.
        canvas.drawText(Math.round(progress * 100) + "%", end - radius / 2, getHeight() * 0.7f, textPaint);
    }
}
