/*
 * Immutable description of one onboarding page, made through the nested Builder. Each Builder
 * setter stores a value and returns the builder for chaining, and build copies the values into the
 * final fields. Values that are never set keep the builder defaults: black text, a white
 * background, no centering, null texts and image id 0.
 */
package com.obrazo.ui.onboarder;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

/**
 * One onboarding page: its texts, image and colours, the colours as resource ids.
 */
public class OnboarderPage {
    public final String title;
    /**
     * Holds a colour resource id that is resolved with ContextCompat.getColor when shown, not a
     * colour value.
     */
    @ColorRes
    public final int titleColor;
    public final String description;
    @ColorRes
    public final int descriptionColor;
    /**
     * When true the description is centred; otherwise it is aligned to the start.
     */
    public final boolean multilineDescriptionCentered;
    /**
     * Stays 0 if the builder never set it.
     */
    @DrawableRes
    public final int imageResourceId;
    @ColorRes
    public final int backgroundColor;

    /**
     * Private, so a page can only be made through Builder.build.
     */
    private OnboarderPage(Builder builder) {
        title = builder.title;
        titleColor = builder.titleColor;
        description = builder.description;
        descriptionColor = builder.descriptionColor;
        multilineDescriptionCentered = builder.multilineDescriptionCentered;
        imageResourceId = builder.imageResourceId;
        backgroundColor = builder.backgroundColor;
    }

    /**
     * The builder stays mutable and can be reused; each build makes a new page from the values set
     * at that moment.
     */
    public static class Builder {
        private String title;
        private int titleColor = android.R.color.black;
        private String description;
        private int descriptionColor = android.R.color.black;
        private boolean multilineDescriptionCentered;
        private int imageResourceId;
        private int backgroundColor = android.R.color.white;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleColor(@ColorRes int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder descriptionColor(@ColorRes int descriptionColor) {
            this.descriptionColor = descriptionColor;
            return this;
        }

        public Builder multilineDescriptionCentered(boolean centered) {
            this.multilineDescriptionCentered = centered;
            return this;
        }

        public Builder imageResourceId(@DrawableRes int imageResourceId) {
            this.imageResourceId = imageResourceId;
            return this;
        }

        public Builder backgroundColor(@ColorRes int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public OnboarderPage build() {
            return new OnboarderPage(this);
        }
    }
}
