/*
 * Overrides only getColor, so a bar's colour comes from its ping value, not from its position.
 */
package com.obrazo.ping;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Colours each bar by its ping's band: the first colour below 80 ms, the second below 150 ms and
 * the third from there on, as the detail screen's cards do.
 */
public class PingBarDataSet extends BarDataSet {

    public PingBarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    @Override
    public int getColor(int index) {
        float ping = getEntryForIndex(index).getY();
        // Example: 120 ms is not below 80 but is below 150, so it falls in band 1 and gets the
        // second colour. Exactly 150 falls in band 2.
        int band = ping < 80 ? 0 : ping < 150 ? 1 : 2;
        return super.getColor(band);
    }
}
