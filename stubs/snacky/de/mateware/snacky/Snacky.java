// Stand-in for the Snacky library, which no registry here serves: its builder chain, building a
// material Snackbar with the given text, colour, line count and duration.
package de.mateware.snacky;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public final class Snacky {
    private Snacky() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private View view;
        private CharSequence text = "";
        private int duration = Snackbar.LENGTH_LONG;
        private int maxLines = 1;
        private boolean centerText;
        private Integer backgroundColor;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder centerText() {
            this.centerText = true;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        /**
         * This stub builds only a plain Snackbar from a view, unlike Snacky, whose builder can
         * also take an activity and offers success, error, info and warning presets.
         */
        public Snackbar build() {
            Snackbar snackbar = Snackbar.make(view, text, duration);
            View layout = snackbar.getView();
            if (backgroundColor != null) layout.setBackgroundColor(backgroundColor);
            TextView textView = layout.findViewById(com.google.android.material.R.id.snackbar_text);
            if (textView != null) {
                textView.setMaxLines(maxLines);
                if (centerText) {
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
            }
            return snackbar;
        }
    }
}
