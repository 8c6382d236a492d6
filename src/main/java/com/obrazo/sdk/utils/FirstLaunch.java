/*
 * Keeps app-wide flags and counters in the "options" SharedPreferences, reached through one lazily
 * created instance per process. Each value is stored under a fixed key by a setter and read back
 * by a getter of the same name, with false or 0 when the key was never written. Construction reads
 * the was_launched_before flag into a field and then writes true, so isFirstLaunch keeps the state
 * seen at the first getInstance call, while wasLaunchedBefore() reads the stored value and returns
 * true from then on.
 */
package com.obrazo.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrazo.sdk.workers.TrackingManager;

public class FirstLaunch {
    /**
     * Volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile FirstLaunch instance = null;
    private boolean launchedBefore;
    private SharedPreferences prefs;

    private FirstLaunch() {
        // Once an instance exists, any further construction, for example through reflection, fails
        // here.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        // TrackingManager.getContext() must already return a context; a null one would throw
        // NullPointerException here.
        prefs = TrackingManager.getContext().getSharedPreferences("options", Context.MODE_PRIVATE);
        // The read has to come before the write below; in the reverse order isFirstLaunch would
        // always be false.
        launchedBefore = wasLaunchedBefore();

        // Remember that the app has been launched
        wasLaunchedBefore(true);
    }

    public static FirstLaunch getInstance() {
        // The unsynchronized check skips locking after creation, and the second check inside the
        // lock stops two threads from both constructing.
        if (instance == null) {
            synchronized (FirstLaunch.class) {
                if (instance == null) {
                    instance = new FirstLaunch();
                }
            }
        }

        return instance;
    }

    public void wasLaunchedBefore(boolean value) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following getter already sees it.
        prefs.edit().putBoolean("was_launched_before", value).apply();
    }

    public boolean wasLaunchedBefore() {
        return prefs.getBoolean("was_launched_before", false);
    }

    public void isTermsAndConditionsAccepted(boolean value) {
        prefs.edit().putBoolean("privacy_policy", value).apply();
    }

    public boolean isTermsAndConditionsAccepted() {
        return prefs.getBoolean("privacy_policy", false);
    }

    public void isOnboardingCompleted(boolean value) {
        prefs.edit().putBoolean("is_onboarding_completed", value).apply();
    }

    public boolean isOnboardingCompleted() {
        return prefs.getBoolean("is_onboarding_completed", false);
    }

    public void isPingOnboardingCompleted(boolean value) {
        prefs.edit().putBoolean("is_ping_onboarding_completed", value).apply();
    }

    public boolean isPingOnboardingCompleted() {
        return prefs.getBoolean("is_ping_onboarding_completed", false);
    }

    public void isMeasurementsAllowed(boolean value) {
        prefs.edit().putBoolean("measurements_allowed", value).apply();
    }

    public boolean isMeasurementsAllowed() {
        return prefs.getBoolean("measurements_allowed", false);
    }

    public void hideLocationRequest(boolean value) {
        prefs.edit().putBoolean("location_request", value).apply();
    }

    public boolean hideLocationRequest() {
        return prefs.getBoolean("location_request", false);
    }

    /**
     * Fixed at construction, so it stays true for the whole first process even though the stored
     * flag is already true.
     */
    public boolean isFirstLaunch() {
        return !launchedBefore;
    }

    /**
     * Returns the same prefs object the getters and setters use, so writes made through it can
     * change these keys.
     */
    public SharedPreferences preferences() {
        return prefs;
    }

    public void lastPrompt(long value) {
        preferences().edit().putLong("last_prompt", value).apply();
    }

    public long lastPrompt() {
        // Returns 0 when no prompt time has been stored yet.
        return preferences().getLong("last_prompt", 0);
    }

    public void promptsCount(int value) {
        preferences().edit().putInt("prompts_count", value).apply();
    }

    public int promptsCount() {
        // Starts at 0; callers write the new count back themselves, as nothing here increments it.
        return preferences().getInt("prompts_count", 0);
    }

    public void ratePopupShown(boolean value) {
        preferences().edit().putBoolean("rate_popup_shown", value).apply();
    }

    public boolean ratePopupShown() {
        return preferences().getBoolean("rate_popup_shown", false);
    }

        public void reviewPopupShown(boolean value) {
        preferences().edit().putBoolean("review_popup_shown", value).apply();
    }

    public boolean reviewPopupShown() {
        return preferences().getBoolean("review_popup_shown", false);
    }

    public void isOperatorRated(boolean value) {
        prefs.edit().putBoolean("is_operator_rated", value).apply();
    }

    public boolean isOperatorRated() {
        return prefs.getBoolean("is_operator_rated", false);
    }

    public void isOperatorReviewed(boolean value) {
        prefs.edit().putBoolean("is_operator_reviewed", value).apply();
    }

    public boolean isOperatorReviewed() {
        return prefs.getBoolean("is_operator_reviewed", false);
    }
}
