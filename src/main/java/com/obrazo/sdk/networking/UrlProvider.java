/*
 * Chooses the backend base URLs. The reporting URL is taken first from a secondary URL entry that
 * matches the network MCC, then from the settings' reportingUrl, then from the default. The
 * settings URL comes from the cached settings' settingsUrl or the same default. In both methods
 * the default can be replaced through a system property.
 */
package com.obrazo.sdk.networking;

import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.TrackingHelper;
import com.obrazo.sdk.workers.TrackingManager;

public class UrlProvider {

    /**
     * The system property that points the app at another backend in place of the default URLs
     * named in the code, e.g. a local stand-in.
     */
    public static final String BACKEND_PROPERTY = "obrazo.backend";

    /**
     * The backend setting when it is given, else the code's own default.
     */
    public static String backendUrl(String defaultUrl) {
        // `getProperty` returns defaultUrl only when the property is unset. An empty value set for
        // the property is returned as is.
        return System.getProperty(BACKEND_PROPERTY, defaultUrl);
    }

    public static String getReportingUrl(Settings settings) {

        if (settings != null
                && settings.secondaryReportingUrls != null
                && !settings.secondaryReportingUrls.isEmpty()) {

            // Entries are separated by ";" and fields within an entry by ",". The first entry
            // whose text contains the MCC anywhere wins, and its last field is returned: with MCC
            // "310", the entry "310,X" yields "X".
            String[] reportingUrls = settings.secondaryReportingUrls.split(";");

            String networkMcc = TrackingHelper.getInstance().getNetworkMcc(TrackingManager.getContext());

            if (networkMcc != null && !networkMcc.isEmpty()) {

                for (String reportingUrl : reportingUrls) {
                    if (reportingUrl.contains(networkMcc)) {
                        String[] urls = reportingUrl.split(",");

                        // `split` drops trailing empty fields, so "310,X," still yields "X". An
                        // entry made only of commas produces an empty array and is skipped.
                        if (urls.length > 0) {
                            return urls[urls.length - 1];
                        }

                    }
                }

            }
        }

        // This is reached when there are no secondary URLs, no MCC, or no entry matching the MCC.
        if (settings != null
                && settings.reportingUrl != null
                && !settings.reportingUrl.isEmpty()) {
            return settings.reportingUrl;
        }

        return backendUrl("https://metricreceiver.example/");
    }

    public static String getSettingUrl(Settings cachedSettings) {

        if (cachedSettings != null
                && cachedSettings.settingsUrl != null
                && !cachedSettings.settingsUrl.isEmpty()) {
            return cachedSettings.settingsUrl;
        }

        return backendUrl("https://metricreceiver.example/");
    }
}
