/*
 * Selection is shown only through each child's selected state, so how a segment looks depends on
 * the child's own drawing. The group stores the chosen index and pushes it to the children
 * whenever it changes and once inflation finishes.
 */
package com.obrazo.ui.widgets.segmentedcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of segments, its child views; one is selected at a time. A tap selects the segment and
 * reports its position.
 */
public class SegmentedButtonGroup extends LinearLayout {

    public interface OnClickedButtonPositionListener {
        void onClickedButtonPosition(int position);
    }

    private OnClickedButtonPositionListener listener;
    private int position;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only children present when inflation finishes get a click handler. Views added later are
        // never wired.
        for (int i = 0; i < getChildCount(); i++) {
            final int index = i;
            getChildAt(i).setOnClickListener(v -> {
                // The selection changes before the listener runs, so the listener sees the new
                // state. A tap on the segment already selected still reports.
                setPosition(index, true);
                if (listener != null) listener.onClickedButtonPosition(index);
            });
        }
        // Applies any position set before inflation, or 0 by default, now that the children exist.
        setPosition(position, false);
    }

    public void setOnClickedButtonPosition(OnClickedButtonPositionListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the segment; the animation flag is accepted for the callers, the change is immediate.
     */
    public void setPosition(int position, boolean animate) {
        this.position = position;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An index outside the children leaves none selected.
            child.setSelected(i == position);
        }
    }
}
