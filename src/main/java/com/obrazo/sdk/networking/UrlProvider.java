package com.obrazo.sdk.networking;

import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.TrackingHelper;
import com.obrazo.sdk.workers.TrackingManager;

public class UrlProvider {

    public static String getReportingUrl(Settings settings) {

        if (settings != null
                && settings.secondaryReportingUrls != null
                && !settings.secondaryReportingUrls.isEmpty()) {

            String[] reportingsUrls = settings.secondaryReportingUrls.split(";");

            String networkMcc = TrackingHelper.getInstance().getNetworkMcc(TrackingManager.getContext());

            if (networkMcc != null && !networkMcc.isEmpty()) {

                for (String reporingUrl : reportingsUrls) {
                    if (reporingUrl.contains(networkMcc)) {
                        String[] ulrs = reporingUrl.split(",");

                        // An entry of only commas splits to an empty array, so this check is
                        // needed.
                        if (ulrs.length > 0) {
                            return ulrs[ulrs.length - 1];
                        }

                    }
                }

            }
        }

        if (settings != null
                && settings.reportingUrl != null
                && !settings.reportingUrl.isEmpty()) {
            return settings.reportingUrl;
        }

        // Used when there are no settings, no MCC match and no reportingUrl.
        return "https://metricreceiver.example/";
    }

    /**
     * Returns the cached settings URL when it is present and non-empty, otherwise the same default
     * as reporting.
     */
    public static String getSettingUrl(Settings cachedSettings) {

        if (cachedSettings != null
                && cachedSettings.settingsUrl != null
                && !cachedSettings.settingsUrl.isEmpty()) {
            return cachedSettings.settingsUrl;
        }

        return "https://metricreceiver.example/";
    }
}
