/*
 * Resolves each onboarding page's colour resource into a colour value, in page order, so index i
 * of the result belongs to page i.
 */
package com.obrazo.ui.onboarder.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.obrazo.ui.onboarder.OnboarderPage;

import java.util.List;

public class ColorsArrayBuilder {

    /**
     * The pages' background colours, resolved from their resource ids.
     */
    public static Integer[] getPageBackgroundColors(Context context, List<OnboarderPage> pages) {
        // An empty page list gives an empty array.
        Integer[] colors = new Integer[pages.size()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ContextCompat.getColor(context, pages.get(i).backgroundColor);
        }
        return colors;
    }
}
