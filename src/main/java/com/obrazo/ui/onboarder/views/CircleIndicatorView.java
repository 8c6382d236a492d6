/*
 * Draws the indicator from two values that callers set separately: the number of pages and the
 * current index. Every setter invalidates, so the next onDraw picks up the change. An index
 * outside 0 to pages minus 1 leaves every dot in the inactive colour.
 */
package com.obrazo.ui.onboarder.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * A row of dots, one a page, with the current page's dot in the active colour.
 */
public class CircleIndicatorView extends View {
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pages;
    private int currentPage;

    public CircleIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These colours apply until a setter replaces them with resolved colour resources.
        activePaint.setColor(0xFF000000);
        inactivePaint.setColor(0xFF999999);
    }

    public void setPageIndicators(int pages) {
        this.pages = pages;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setActiveIndicatorColor(@ColorRes int color) {
        activePaint.setColor(ContextCompat.getColor(getContext(), color));
        invalidate();
    }

    public void setInactiveIndicatorColor(@ColorRes int color) {
        inactivePaint.setColor(ContextCompat.getColor(getContext(), color));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pages == 0) return;
        float radius = getHeight() / 4f;
        float gap = radius * 4;
        // Dots are one view height apart, since the gap is four radii, and the row is centred. For
        // example, width 300, height 20 and three pages give radius 5, gap 20, start 130, and
        // centres at 130, 150 and 170.
        float start = (getWidth() - gap * (pages - 1)) / 2;
        for (int i = 0; i < pages; i++) {
            canvas.drawCircle(start + i * gap, getHeight() / 2f, radius, i == currentPage ? activePaint : inactivePaint);
        }
    }
}
