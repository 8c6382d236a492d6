// Stand-in for MPAndroidChart, which no registry here serves: bar entries with their colours,
// cycled by index unless a subclass picks them otherwise.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {
    protected final List<BarEntry> entries;
    protected final String label;
    private int[] colors = {Color.GRAY};

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
    }

    /**
     * Value labels and bar borders are never drawn here, so this setter and setBarBorderWidth do
     * nothing, unlike MPAndroidChart.
     */
    public void setDrawValues(boolean draw) {
    }

    public void setBarBorderWidth(float width) {
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
