/*
 * Wraps one FirebaseAnalytics instance, obtained once in the constructor, and forwards screen
 * names, user ids and events to it. The two-argument event form sends its value in a bundle under
 * the key "value".
 */
package com.obrazo.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analytics {
    private FirebaseAnalytics firebaseAnalytics;

    public Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The eventId is passed to setCurrentScreen as the screen name for the given activity; it is
     * not logged as an event, and no screen class is given.
     */
    public void log(Activity activity, String eventId) {
        firebaseAnalytics.setCurrentScreen(activity, eventId, null);
    }

    public void log(String eventId, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        firebaseAnalytics.logEvent(eventId, bundle);
    }

    public void log(String eventId) {
        firebaseAnalytics.logEvent(eventId, null);
    }

    public void setUserId(String userId) {
        firebaseAnalytics.setUserId(userId);
    }
}
