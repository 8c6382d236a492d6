/*
 * Holds a clamped fraction and a separate text, and the text is never computed from the fraction.
 * onDraw derives every size from the view's current width and height, so the bar follows resizing
 * without keeping extra state.
 */
package com.obrazo.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.obrazo.R;

/**
 * A thin bar filled to its progress (0 to 1) with its text, such as "12%", after the bar.
 */
public class HorizontalProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private String progressText = "";

    public HorizontalProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.colorNavigationDivider));
        fillPaint.setColor(ContextCompat.getColor(context, R.color.selectedMenuItemColor));
        textPaint.setColor(ContextCompat.getColor(context, R.color.textColor));
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    public void setProgress(float progress) {
        // Out-of-range input is clamped, so 1.3 draws a full bar and -0.2 an empty one.
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.setTextSize(getHeight() * 0.8f);
        // Room for the widest text, "100%", plus half a height of padding is always kept free on
        // the right, whatever text is set. For example, width 200, height 20 and a 36 px measure
        // put the bar's end at 154, so progress 0.5 fills to 77.
        float barEnd = getWidth() - textPaint.measureText("100%") - getHeight() / 2f;
        float top = getHeight() * 0.35f;
        float bottom = getHeight() * 0.65f;
        canvas.drawRect(0, top, barEnd, bottom, trackPaint);
        canvas.drawRect(0, top, barEnd * progress, bottom, fillPaint);
        canvas.drawText(progressText, getWidth(), getHeight() * 0.8f, textPaint);
    }
}
