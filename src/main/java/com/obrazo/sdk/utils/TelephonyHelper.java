/*
 * Returns the cells the radio reports, through one shared instance, and never returns null.
 */
package com.obrazo.sdk.utils;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cells the device sees.
 */
public class TelephonyHelper {

    private static final TelephonyHelper instance = new TelephonyHelper();

    public static TelephonyHelper getInstance() {
        return instance;
    }

    /**
     * Empty when the location permission is missing or the radio gives nothing.
     */
    public List<CellInfo> getCellInfo(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getAllCellInfo can return null. That case and the caught exceptions all fall through
            // to a new empty list.
            List<CellInfo> cells = manager.getAllCellInfo();
            // The platform's list is returned as given.
            if (cells != null) return cells;
        } catch (SecurityException | NullPointerException ignored) {
        }
        return new ArrayList<>();
    }
}
