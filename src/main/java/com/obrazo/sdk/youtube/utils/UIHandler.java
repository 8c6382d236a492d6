/*
 * Builds a LinearLayout and measures and lays it out by hand at exactly 640 by 360 px, so views
 * added to it get a size without the layout ever being attached to a window.
 */
package com.obrazo.sdk.youtube.utils;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Makes the off-screen layout the background video player is laid out in, at 640 x 360 px.
 */
public class UIHandler {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 360;

    public LinearLayout createPlayerUI(Context context) {
        // Uses the application context so the layout does not hold a reference to an activity.
        LinearLayout layout = new LinearLayout(context.getApplicationContext());
        layout.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, WIDTH, HEIGHT);
        return layout;
    }
}
