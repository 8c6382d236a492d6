/*
 * Holds a value and a maximum and draws the gauge from their ratio on every onDraw. A new value is
 * either set directly or animated from wherever the value currently stands, which may be partway
 * through an earlier animation. Only one animator runs at a time. The layout attribute supplies
 * the maximum before any setter is called.
 */
package com.obrazo.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.obrazo.R;

/**
 * A 275 degree gauge, drawn like Utils' arc widget: a grey track and an arc filled in proportion
 * to the current value over the maximum (10 unless the layout or setMaxValues gives another).
 */
public class ArcProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float maxValue = 10;
    private float currentValue;
    private ValueAnimator animator;

    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ArcProgressBar);
        // The field's initial 10 is the fallback when the layout gives no maxValue.
        maxValue = array.getFloat(R.styleable.ArcProgressBar_maxValue, maxValue);
        array.recycle();
        for (Paint paint : new Paint[]{trackPaint, arcPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        trackPaint.setColor(ContextCompat.getColor(context, R.color.colorNavigationDivider));
        arcPaint.setColor(ContextCompat.getColor(context, R.color.good_color));
    }

    public void setMaxValues(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setArcColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    public void setCurrentValues(float value) {
        setCurrentValues(value, true);
    }

    /**
     * Moves the arc to the value, over 600 ms when animated.
     */
    public void setCurrentValues(float value, boolean animate) {
        // Cancelling first stops an older animation from overwriting currentValue after this call.
        // currentValue stays where the cancelled animation left it, so the new animation starts
        // from there.
        if (animator != null) animator.cancel();
        if (!animate) {
            currentValue = value;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(currentValue, value).setDuration(600);
        animator.addUpdateListener(animation -> {
            currentValue = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public float getCurrentValue() {
        return currentValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size * 0.15f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        // The oval is inset by half the stroke so the stroke stays inside the square. It is then
        // moved so that the square sits centred in the view.
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        oval.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        // Angles run clockwise from three o'clock, so a sweep of 275 starting at 135 ends at 50,
        // leaving an 85 degree gap at the bottom.
        canvas.drawArc(oval, 135, 275, false, trackPaint);
        // A zero or negative maximum draws no fill, and the fraction is clamped to 0 to 1. With
        // maximum 10, value 4 gives 0.4 and a 110 degree sweep, and value 12 gives the full 275.
        float fraction = maxValue <= 0 ? 0 : Math.max(0, Math.min(1, currentValue / maxValue));
        canvas.drawArc(oval, 135, 275 * fraction, false, arcPaint);
    }
}
