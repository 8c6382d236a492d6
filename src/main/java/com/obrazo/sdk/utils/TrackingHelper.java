/*
 * Reads the device's connection state from the Android connectivity and telephony services, maps
 * it onto the SDK's ConnectionType, and times a single ping to a host. One instance is built when
 * the class loads and is shared through getInstance. A location stored by updateLocation or
 * setLocation is therefore what every later getLocation call sees. Most lookups catch their own
 * failures and answer UNKNOWN, null, false or an empty LatencyItem instead of throwing.
 */
package com.obrazo.sdk.utils;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.obrazo.sdk.database.ConnectionType;
import com.obrazo.sdk.ping.Ping;
import com.obrazo.sdk.ping.PingResult;
import com.obrazo.sdk.workers.TrackingManager;

import java.net.InetAddress;
import java.net.URI;

/**
 * What the device's network and place are: the access technology, the operator codes, the last
 * location, and the latency to a server.
 */
public class TrackingHelper {

    private static final TrackingHelper instance = new TrackingHelper();

    public long activeAccessTechnologyLastChangeTime;
    public ConnectionType activeAccessTechnology = ConnectionType.UNKNOWN;
    private Location location;

    public static TrackingHelper getInstance() {
        return instance;
    }

    public ConnectionType getAccessTechnology(Context context) {
        try {
            // A missing service or permission throws inside the try and ends as UNKNOWN. No active
            // network, or one that is not yet connected, is UNKNOWN as well.
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return ConnectionType.UNKNOWN;
            if (info.getType() == ConnectivityManager.TYPE_WIFI) return ConnectionType.WIFI;
            // Anything that is not Wi-Fi is classed by its subtype alone, so a non-cellular
            // network with an unlisted subtype also comes out as UNKNOWN.
            return ofNetworkType(info.getSubtype());
        } catch (Exception e) {
            return ConnectionType.UNKNOWN;
        }
    }

    /**
     * Groups the telephony network-type constants into generations; any value not listed falls to
     * UNKNOWN.
     */
    private static ConnectionType ofNetworkType(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return ConnectionType.TWO_G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return ConnectionType.THREE_G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return ConnectionType.FOUR_G;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: // LTE with carrier aggregation
                return ConnectionType.FOUR_G_CA;
            case TelephonyManager.NETWORK_TYPE_NR:
                return ConnectionType.FIVE_G;
            default:
                return ConnectionType.UNKNOWN;
        }
    }

    public boolean isNetworkAvailable() {
        try {
            // Uses the context stored by TrackingManager.init, so before init the null context
            // throws here and the answer is false.
            ConnectivityManager manager = (ConnectivityManager) TrackingManager.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    private static String mcc(String operator) {
        // Keeps the first three characters, e.g. an operator string "26201" gives "262"; null or
        // anything shorter than three characters gives null.
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : null;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getNetworkMcc(Context context) {
        try {
            return mcc(telephony(context).getNetworkOperator());
        } catch (Exception e) {
            return null;
        }
    }

    public String getSimMcc(Context context) {
        try {
            return mcc(telephony(context).getSimOperator());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tracking area code of the registered LTE cell, or null when there is none.
     */
    public String getTac(Context context) {
        // Returns the first registered cell that is LTE; registered cells of other kinds are
        // skipped, so a device registered only on 3G yields null.
        for (CellInfo cell : TelephonyHelper.getInstance().getCellInfo(context)) {
            if (cell.isRegistered() && cell instanceof CellInfoLte) {
                return String.valueOf(((CellInfoLte) cell).getCellIdentity().getTac());
            }
        }
        return null;
    }

    /**
     * Pings the host of the URL; a latency of 0 means no reply.
     */
    public LatencyItem getLatency(String url) {
        LatencyItem item = new LatencyItem();
        try {
            String host = url.contains("://") ? URI.create(url).getHost() : url;
            PingResult result = Ping.onAddress(InetAddress.getByName(host)).setTimeOutMillis(1000).doPing();
            // A non-positive time counts as no reply, so the item keeps its defaults. A reply of
            // 12.6 would be stored as 13, with type 1.
            if (result.getTimeTaken() > 0) {
                item.setLatency(Math.round(result.getTimeTaken()));
                item.setLatencyType(1);
            }
        } catch (Exception ignored) {
        }
        return item;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Asks for one fresh fix; it is kept as the location and handed to the callback.
     */
    public void updateLocation(Context context, LocationCallback callback) {
        try {
            // Asks for a single high-accuracy update rather than a stream, so the provider stops
            // after one fix.
            LocationRequest request = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setNumUpdates(1);
            // Results arrive on the main looper. If the request throws, for instance without
            // location permission, the error is swallowed and the caller's callback never runs.
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    // The fix is stored before the caller hears of it, so a getLocation call made
                    // from the callback already sees the new location. A null result still reaches
                    // the callback.
                    if (result != null) setLocation(result.getLastLocation());
                    callback.onLocationResult(result);
                }
            }, Looper.getMainLooper());
        } catch (Exception ignored) {
        }
    }
}
