// Stand-in for MPAndroidChart's BarChart, which no registry here serves: a view that draws its
// data's bars, the newest ones that fit the visible range, scaled to the largest value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private BarData data;
    private float visibleXRangeMaximum = Float.MAX_VALUE;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public void setVisibleXRangeMaximum(float max) {
        visibleXRangeMaximum = max;
    }

    public void setDrawGridBackground(boolean draw) {
    }

    public void setDrawBarShadow(boolean draw) {
    }

    public void setDrawBorders(boolean draw) {
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    /**
     * These touch, drag and zoom setters do nothing, so the stub view never responds to gestures,
     * unlike MPAndroidChart.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        for (IBarDataSet set : data.getDataSets()) {
            int count = set.getEntryCount();
            int first = (int) Math.max(0, count - visibleXRangeMaximum);
            float max = 1f;
            for (int i = first; i < count; i++) max = Math.max(max, set.getEntryForIndex(i).getY());
            float slot = getWidth() / (float) Math.max(1, count - first);
            float barWidth = slot * data.getBarWidth();
            for (int i = first; i < count; i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float left = (i - first) * slot + (slot - barWidth) / 2;
                float top = getHeight() * (1 - entry.getY() / max);
                paint.setColor(set.getColor(i));
                canvas.drawRect(left, top, left + barWidth, getHeight(), paint);
            }
        }
    }
}
