/*
 * Picks the app language: the one saved in default shared preferences, or, when none is saved,
 * Indonesian if the device locale reports "in" and English otherwise. It then builds a Context
 * whose configuration uses that language. setNewLocale saves the choice synchronously, posts an
 * OnLocalizationChangedEvent on the default EventBus and returns the localized context, while
 * setLocale just reapplies the stored or derived language.
 */
package com.obrazo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.obrazo.events.OnLocalizationChangedEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class LocaleHelper {

    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_INDONESIAN = "id";

    private final SharedPreferences preferences;

    public LocaleHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private Context createLocalizedContext(Context context, String language) {
        Locale locale = new Locale(language);
        // This also changes the process-wide default locale, so locale-sensitive formatting
        // elsewhere follows the chosen language, not just this context's resources.
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        // Copying the current configuration means only the locale changes and the original
        // resources' configuration is left untouched.
        Configuration config = new Configuration(resources.getConfiguration());

        config.setLocale(locale);

        Context localizedContext = context.createConfigurationContext(config);

        return localizedContext;
    }
    public String getLanguage(Context context) {
        if (preferences.contains("language_key")) {
            // Any saved value is returned unchecked, so a code other than the two constants stays
            // in effect.
            return preferences.getString("language_key", LANGUAGE_ENGLISH);
        } else {
            final String currentLanguage = getLocale(context).getLanguage();
            // getting real iso code for indonesian language.
            // the locale may report the legacy code "in" for it.
            if(currentLanguage.equals("in")) {
                return LANGUAGE_INDONESIAN;
            }
            return LANGUAGE_ENGLISH;
        }
    }

    public static Locale getLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Android N and later hold a locale list whose first entry is the primary locale; older
        // versions expose a single locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? configuration.getLocales().get(0)
                : configuration.locale;
    }

    public Context setNewLocale(Context context, String language) {
        saveLanguage(language);
        EventBus.getDefault().post(new OnLocalizationChangedEvent());
        return createLocalizedContext(context, language);
    }

    public Context setLocale(Context context) {
        return createLocalizedContext(context, getLanguage(context));
    }

    @SuppressLint("ApplySharedPref")
    private void saveLanguage(String language) {
        preferences
            .edit()
            .putString("language_key", language)
            .commit();
    }
}
