/*
 * Keeps one in-memory Preferences record for the SDK, loaded through DatabaseClient's
 * PreferencesDAO and reached through the getInstance singleton. Getters read fields of that shared
 * record and fall back to defaults (false, 0, null or an empty string) when it is absent. Setters
 * change the record in place and then persist the whole object with dao.insert, either on the
 * caller's thread or by handing a save method to ThreadPoolProvider. The mobile client ID is also
 * mirrored in default SharedPreferences, where the first stored value wins. A few values (client
 * key, mobile client ID, call flags, stopped flag) are also held in separate fields that setters
 * assign even when no record exists.
 */
package com.obrazo.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.Preferences;
import com.obrazo.sdk.database.dao.PreferencesDAO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesManager {

    /**
     * The single settings record shared by all getters and setters. It is mutated in place and the
     * same object is re-inserted on each save, so a queued save writes its state at the time the
     * save runs.
     */
    private Preferences preferences;
    /**
     * DAO handle. It is null when the database was unavailable, and then setters update only the
     * in-memory record.
     */
    private PreferencesDAO dao;
    /**
     * Set by putMobileClientId and setInitialData and checked first by getMobileClientId, so it
     * answers even when the record is null.
     */
    private String mobileClientIdCache;
    private String clientKeyCache;
    /**
     * Counted only in memory and never written to the record, so it starts at 0 for each new
     * instance.
     */
    private int foregroundStarts = 0;
    /**
     * These override fields are Boolean, so null means "not set" and the getter falls through to
     * the record. Their setters assign them before checking whether the record exists.
     */
    private Boolean measurementsStoppedOverride;
    private Boolean callEndedOverride;
    private Boolean ringingOverride;
    private Boolean onCallOverride;

    /**
     * volatile so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private volatile static PreferencesManager instance;

    private PreferencesManager() { 
        // Rejects a second construction, for example via reflection, once the singleton exists.
        if (instance != null) { 
            throw new RuntimeException("Use getInstance() method to get the single instance of this class."); 
        } 

        try {
            // Without a database both dao and preferences stay null, and getPreferences can fill
            // them in later.
            if (DatabaseClient.getAppDatabase() == null) return;

            dao = DatabaseClient.getAppDatabase().prefDao();
            List<Preferences> list = dao.getPreferences();
            // Exactly one row counts as valid. Zero or several rows are wiped and replaced by a
            // fresh default record with background measurement enabled, keeping the table at one
            // row.
            if (list.size() == 1) {
                preferences = list.get(0);
            } else {
                preferences = new Preferences();
                preferences.isBackgroundMeasurementEnabled = true;
                dao.deleteAll();
                dao.insert(preferences);
            }
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * The unlocked test skips the lock after first creation. The locked re-test stops two threads
     * that both saw null from building two instances.
     */
    public static PreferencesManager getInstance() {
        if (instance == null) { 
            synchronized (PreferencesManager.class) {
                if (instance == null) {
                    instance = new PreferencesManager(); 
                }
            } 
        } 
        return instance; 
    }

    /**
     * Lazily loads or creates the record: the cached object first, then the single stored row,
     * else a new default record that setPreferences stores. Returns null only if an exception or
     * OutOfMemoryError is thrown on the way.
     */
    public Preferences getPreferences() {
        try {
            if (preferences != null) return preferences;

            // Retries getting the DAO here because the constructor may have run before the
            // database existed.
            if (dao == null && DatabaseClient.getAppDatabase() != null) {
                dao = DatabaseClient.getAppDatabase().prefDao();
            }

            if (dao != null) {
                List<Preferences> list = dao.getPreferences();
                if (list.size() == 1) {
                    preferences = list.get(0);
                    return preferences;
                }
            }

            preferences = new Preferences();
            preferences.isBackgroundMeasurementEnabled = true;
            // Saves the new default via setPreferences, which also re-reads the DAO. With no
            // database the record is kept only in memory.
            setPreferences(preferences);
            return preferences;
        } catch (Exception | OutOfMemoryError ex) {
            return null;
        }
    }

    /**
     * Replaces the shared record even when the database is absent. A null argument is ignored, so
     * the record is never cleared through here.
     */
    public void setPreferences(Preferences preferences) {
        if (preferences == null) {
            return;
        }

        try {
            this.preferences = preferences;
            if (DatabaseClient.getAppDatabase() == null) return;

            dao = DatabaseClient.getAppDatabase().prefDao();
            // Written synchronously on the caller's thread.
            dao.insert(preferences);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * Resets only the in-memory record to defaults. Nothing is deleted or written to the database,
     * and the caches and override fields keep their values.
     */
    public void clear() {
        Preferences p = new Preferences();
        p.isBackgroundMeasurementEnabled = true;
        preferences = p;
    }

    /**
     * Returns "" when the record is missing, but the stored token itself may be null.
     */
    public String getToken() {
        if (preferences == null) return "";
        return preferences.token;
    }

    public void putToken(String token) {
        try {
            if (preferences == null) return;
            // The record is persisted on the calling thread right after the change.
            preferences.token(token);

            if (dao == null) return;
            dao.insert(preferences);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * Lookup order is the cache, then the record field, then the "mobileClientId" key in default
     * SharedPreferences. A value found only in SharedPreferences is copied into the cache and
     * record via putMobileClientId. Any exception yields null.
     */
    public String getMobileClientId(Context context) {
        try {
            if (mobileClientIdCache != null) return mobileClientIdCache;
            // A value found in the record is returned without filling mobileClientIdCache.
            if (preferences != null && preferences.mobileClientId != null) return preferences.mobileClientId;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Reached only when the record field is null, so a present record gives null here.
            if (!sharedPreferences.contains("mobileClientId")) return preferences.mobileClientId;

            String mobileClientId = sharedPreferences.getString("mobileClientId", null);
            if (mobileClientId == null) return preferences.mobileClientId;

            // putMobileClientId finds the same key, so it stores this value in the cache and
            // record and persists it.
            if (preferences != null) putMobileClientId(mobileClientId, context);
            return mobileClientId;
        } catch (Exception | OutOfMemoryError ex) {
            return null;
        }
    }

    /**
     * The first ID written to SharedPreferences wins: once the key exists, its value replaces the
     * argument in the cache and record. Example: the key holds "a" and the call passes "b", so the
     * cache is set to "b", then back to "a", and the record gets "a".
     */
    public void putMobileClientId(String mobileClientId, Context context) {
        try {
            mobileClientIdCache = mobileClientId;
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // With no record, only the cache is updated and SharedPreferences is left untouched.
            if (preferences == null) return;

            if (sharedPreferences.contains("mobileClientId")) {
                String mobileClientIdLocal = sharedPreferences.getString("mobileClientId", null);

                if (mobileClientIdLocal != null) {
                    mobileClientIdCache = mobileClientIdLocal;
                    preferences.mobileClientId(mobileClientIdCache);
                }
            } else {
                // apply() writes asynchronously, while the in-memory record is updated straight
                // away.
                sharedPreferences.edit().putString("mobileClientId", mobileClientId).apply();
                preferences.mobileClientId(mobileClientId);
            }

            if (dao == null) return;
            dao.insert(preferences);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * Unlike getIsMeasurementsStopped, the record null check comes before the override. Without a
     * record these getters return false whatever setCallStatus stored.
     */
    public boolean getIsRinging() {
        if (preferences == null) return false;
        if (ringingOverride != null) return ringingOverride;
        return preferences.isRinging;
    }

    public boolean getIsOnCall() {
        if (preferences == null) return false;
        if (onCallOverride != null) return onCallOverride;
        return preferences.isOnCall;
    }

    public boolean getIsCallEnded() {
        if (preferences == null) return false;
        if (callEndedOverride != null) return callEndedOverride;
        return preferences.isCallEnded;
    }

    /**
     * The three flags are stored together: the overrides first, so getters see them at once, then
     * the record, then a queued save.
     */
    public void setCallStatus(boolean isRinging, boolean isOnCall, boolean isCallEnded) {
        try {
            ringingOverride = isRinging;
            onCallOverride = isOnCall;
            callEndedOverride = isCallEnded;

            if (preferences == null) return;

            preferences.isRinging = isRinging;
            preferences.isOnCall = isOnCall;
            preferences.isCallEnded = isCallEnded;

            if (dao == null) return;

            // Persisted through ThreadPoolProvider rather than on the calling thread.
            ThreadPoolProvider.getInstance().addCallable(this::saveCallStatus);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * Returns null because it has no value of its own to give; its work is inserting the whole
     * current record.
     */
    private String saveCallStatus() throws Exception {
        dao.insert(preferences);
        return null;
    }

    /**
     * The cache is consulted first, so a key given to putClientKey or setInitialData is returned
     * even without a record.
     */
    public String getClientKey() {
        if (clientKeyCache != null) return clientKeyCache;
        if (preferences == null) return null;

        return preferences.clientKey;
    }

    public void putClientKey(String clientKey) {
        try {
            // Set before the record is touched, so the cache keeps the new key even if the record
            // update below throws.
            clientKeyCache = clientKey;
            preferences.clientKey(clientKey);

            if (dao == null) return;
            dao.insert(preferences);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * Returns false without a record, although a freshly created record defaults to true.
     */
    public boolean getIsBackgroundMeasurementEnabled() {
        if (preferences == null) return false;

        return preferences.isBackgroundMeasurementEnabled;
    }

    public void putIsBackgroundMeasurementEnabled(boolean isBackgroundMeasurementEnabled) {
        try {
            if (preferences == null) return;

            preferences.isBackgroundMeasurementEnabled(isBackgroundMeasurementEnabled);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveIsBackgroundMeasurementEnabled);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public String getCodename() {
        if (preferences == null) return null;

        return preferences.codename;
    }

    public void putCodename(String codename) {
        try {
            // Null or empty codenames are ignored, so a stored codename is never blanked here.
            // initDevice has no such check.
            if (codename == null || codename.isEmpty()) return;
            if (preferences == null) return;

            preferences.codename(codename);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveCodename);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * Raw JSON string holding ranks for all countries, read by getCachedRanksByCountry.
     */
    private String getRanksJson() {
        if (preferences == null) return null;

        return preferences.ranksJson;
    }

    /**
     * Expects ranksJson shaped as {"ranks":{"<CC>":...}}. For example, stored
     * {"ranks":{"DE":[3,1]}} and countryCode "de" give {"ranks":[3,1]}. No stored ranks, a missing
     * "ranks" key, an unknown country or a null countryCode give null.
     */
    @Nullable
    public String getCachedRanksByCountry(String countryCode) {
        try {
            String ranksJsonString = getRanksJson();
            // Parsing failures, including having no stored string, go to the outer catch and give
            // null.
            JSONObject ranksJsonObject = new JSONObject(ranksJsonString);
            try {
                // getString returns the country's value as JSON text, with an array rendered back
                // to its JSON form. That text is then wrapped in a new "ranks" object. A null
                // countryCode throws here and yields null.
                String ranksForCountryString = ranksJsonObject.getJSONObject("ranks").getString(countryCode.toUpperCase());
                return "{\"ranks\":" + ranksForCountryString + "}";
            } catch (JSONException | NullPointerException e) {
                return null;
            }
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * The string is stored as given, without validation; getCachedRanksByCountry parses it on
     * read.
     */
    public void putRanksJson(String jsonString) {
        try {
            if (preferences == null) return;

            preferences.ranksJson(jsonString);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveRanksJson);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public long getRanksTimestamp() {
        if (preferences == null) return 0;

        return preferences.ranksTimestamp;
    }

    public void putRanksTimestamp(long timestamp) {
        try {
            if (preferences == null) return;

            preferences.ranksTimestamp(timestamp);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveRanksTimestamp);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public long getCallStartTime() {
        if (preferences == null) return 0;

        return preferences.callStartTime;
    }

    /**
     * Unlike most setters, there is no record null check. With no record the call throws inside
     * the try and is caught, so nothing is stored.
     */
    public void putCallStartTime(long callStartTime) {
        try {
            preferences.callStartTime(callStartTime);
            if (dao == null) return;

            ThreadPoolProvider.getInstance().addCallable(this::saveCallStartTime);
        } catch (Exception ignored) {}
    }

    /**
     * Decodes the stored Gson JSON into a String-to-Integer map. A null stored string gives null,
     * not an empty map.
     */
    public Map<String, Integer> getFileTransferAccessTechs() {
        if (preferences == null) return null;

        String fileTransferAccessTechsString = preferences.fileTransferAccessTechs;
        if (fileTransferAccessTechsString != null) {
            Gson gson = new Gson();
            return gson.fromJson(fileTransferAccessTechsString, new TypeToken<Map<String, Integer>>() {}.getType());
        }

        return null;
    }

    public void putFileTransferAccessTechs(Map<String, Integer> fileTransferAccessTechs) {
        try {
            Gson gson = new Gson();
            // Serialised with an explicit map type. A null map becomes the JSON text null, which
            // reads back as null.
            String fileTransferAccessTechsString = gson.toJson(fileTransferAccessTechs, new TypeToken<Map<String, Integer>>() {
            }.getType());

            preferences.fileTransferAccessTechs(fileTransferAccessTechsString);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveFileTransferAccessTechs);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * The data-usage getters return 0 without a record. All five values are written together by
     * putDataUsage.
     */
    public long getWiFiSentUsage() {
        if (preferences == null) return 0;

        return preferences.wiFiSentUsage;
    }

    public long getWiFiReceivedUsage() {
        if (preferences == null) return 0;

        return preferences.wiFiReceivedUsage;
    }

    public long getCellularSentUsage() {
        if (preferences == null) return 0;

        return preferences.cellularSentUsage;
    }

    public long getCellularReceivedUsage() {
        if (preferences == null) return 0;

        return preferences.cellularReceivedUsage;
    }

    public long getDataUsageMeasurementTimestamp() {
        if (preferences == null) return 0;

        return preferences.dataUsageMeasurementTimestamp;
    }

    /**
     * Sets all four counters and the timestamp on the record, then does one synchronous insert, so
     * a save never stores a partial update from this call.
     */
    public void putDataUsage(long wiFiSentUsage,
                             long wiFiReceivedUsage,
                             long cellularSentUsage,
                             long cellularReceivedUsage,
                             long dataUsageMeasurementTimestamp) {

        try {
            if (preferences == null) return;

            preferences.wiFiSentUsage(wiFiSentUsage);
            preferences.wiFiReceivedUsage(wiFiReceivedUsage);
            preferences.cellularSentUsage(cellularSentUsage);
            preferences.cellularReceivedUsage(cellularReceivedUsage);
            preferences.dataUsageMeasurementTimestamp(dataUsageMeasurementTimestamp);

            if (dao == null) return;
            dao.insert(preferences);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public Map<String, Integer> getCdnDownloadAccessTechs() {
        if (preferences == null) return null;

        String cdnDownloadAccessTechsString = preferences.cdnDownloadAccessTechs;
        if (cdnDownloadAccessTechsString != null) {
            Gson gson = new Gson();
            return gson.fromJson(cdnDownloadAccessTechsString, new TypeToken<Map<String, Integer>>() {}.getType());
        }

        return null;
    }

    public void putCdnDownloadAccessTechs(Map<String, Integer> cdnDownloadAccessTechs) {
        try {
            Gson gson = new Gson();
            String cdnDownloadAccessTechsString = gson.toJson(cdnDownloadAccessTechs, new TypeToken<Map<String, Integer>>() {
            }.getType());

            preferences.cdnDownloadAccessTechs(cdnDownloadAccessTechsString);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveCdnDownloadAccessTechs);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public long getFileTransferTimeout() {
        if (preferences == null) return 0;
        return preferences.fileTransferTimeout;
    }

    /**
     * Saved synchronously, unlike the queued setters.
     */
    public void putFileTransferTimeout(long fileTransferTimeout) {
        try {
            if (preferences == null) return;
            preferences.fileTransferTimeout(fileTransferTimeout);

            if (dao == null) return;
            dao.insert(preferences);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public String getCountriesJson() {
        if (preferences == null) return null;

        return preferences.countriesJson;
    }

    public void putCountriesJson(String json) {
        try {
            if (preferences == null) return;
            preferences.countriesJson(json);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveCountriesJson);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public long getCurrentRefreshCache() {
        if (preferences == null) return 0;

        return preferences.currentRefreshCache;
    }

    public void putCurrentRefreshCache(long currentRefreshCache) {
        try {
            if (preferences == null) return;
            preferences.currentRefreshCache(currentRefreshCache);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveCurrentRefreshCache);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public long getOnLoadRefreshCache() {
        if (preferences == null) return 0;

        return preferences.onLoadRefreshCache;
    }

    public void putOnLoadRefreshCache(long onLoadRefreshCache) {
        try {
            if (preferences == null) return;
            preferences.onLoadRefreshCache(onLoadRefreshCache);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveOnLoadRefreshCache);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public String getMarketName() {
        if (preferences == null) return null;

        return preferences.marketName;
    }

    /**
     * Empty or null names are ignored. Unlike putCodename there is no record null check, so a
     * missing record makes the call throw and be caught.
     */
    public void putMarketName(String marketName) {
        try {
            if (marketName == null || marketName.isEmpty()) return;

            preferences.marketName(marketName);

            if (dao == null) return;
            dao.insert(preferences);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public String getManufacturer() {
        if (preferences == null) return "";

        return preferences.manufacturer;
    }

    public void putManufacturer(String manufacturer) {
        try {
            if (manufacturer == null || manufacturer.isEmpty()) return;

            preferences.manufacturer(manufacturer);

            if (dao == null) return;
            dao.insert(preferences);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * Writes all three device strings at once, including null or empty values, then does one
     * synchronous insert.
     */
    public void initDevice(String marketName, String manufacturer, String codename) {
        try {
            if (preferences == null) return;
            preferences.manufacturer = manufacturer;
            preferences.codename = codename;
            preferences.marketName = marketName;

            if (dao == null) return;
            dao.insert(preferences);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * The caches are filled before the record check, so getClientKey and getMobileClientId answer
     * even without a record. The mobile client ID follows the same first-stored-wins rule as
     * putMobileClientId, and everything is persisted in one synchronous insert.
     */
    public void setInitialData(String mobileClientId, String clientKey, String externalDeviceId, Context context) {
        try {
            clientKeyCache = clientKey;
            mobileClientIdCache = mobileClientId;

            if (preferences == null) return;
            preferences.clientKey = clientKey;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (sharedPreferences.contains("mobileClientId")) {
                String mobileClientIdLocal = sharedPreferences.getString("mobileClientId", null);

                if (mobileClientIdLocal != null) {
                    mobileClientIdCache = mobileClientIdLocal;
                    preferences.mobileClientId = mobileClientIdCache;
                }
            } else {
                sharedPreferences.edit().putString("mobileClientId", mobileClientId).apply();
                preferences.mobileClientId = mobileClientId;
            }

            preferences.externalDeviceId = externalDeviceId;

            if (dao == null) return;
            dao.insert(preferences);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public String getExternalDeviceId() {
        if (preferences == null) return null;

        return preferences.externalDeviceId;
    }

    /**
     * Assigns the field directly rather than through the record's setter-style call, then queues
     * the save.
     */
    public void putExternalDeviceId(String externalDeviceId) {
        try {
            if (preferences == null) return;

            preferences.externalDeviceId = externalDeviceId;

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveExternalDeviceId);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public void putCellInfoDebug(String cellInfoDebug) {
        try {
            if (preferences == null) return;

            preferences.cellInfoDebug(cellInfoDebug);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveCellInfoDebug);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    public String getCellInfoDebug() {
        if (preferences == null) return null;

        return preferences.cellInfoDebug;
    }

    public String getLocationDebug() {
        if (preferences == null) return null;

        return preferences.locationDebug;
    }

    public void putLocationDebug(String locationDebug) {
        try {
            if (preferences == null) return;

            preferences.locationDebug(locationDebug);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveLocationDebug);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * The override is read before the record check, so a value from putIsMeasurementsStopped holds
     * even without a record.
     */
    public boolean getIsMeasurementsStopped() {
        if (measurementsStoppedOverride != null) return measurementsStoppedOverride;
        if (preferences == null) return false;

        return preferences.isMeasurementsStopped;
    }

    public void putIsMeasurementsStopped(boolean isMeasurementsStopped) {
        try {
            measurementsStoppedOverride = isMeasurementsStopped;
            if (preferences == null) return;
            preferences.isMeasurementsStopped(isMeasurementsStopped);

            if (dao == null) return;
            ThreadPoolProvider.getInstance().addCallable(this::saveIsMeasurementsStopped);
        } catch (Exception | OutOfMemoryError ex) {}
    }

    /**
     * Each save callable below re-inserts the whole shared record, so they are interchangeable.
     * One run stores every in-memory change made so far, not just its own field.
     */
    private String saveIsMeasurementsStopped() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveLocationDebug() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveOnLoadRefreshCache() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveCurrentRefreshCache() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveCountriesJson() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveFileTransferAccessTechs() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveCallStartTime() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveRanksJson() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveRanksTimestamp() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveCodename() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveIsBackgroundMeasurementEnabled() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveExternalDeviceId() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveCellInfoDebug() throws Exception {
        dao.insert(preferences);
        return null;
    }

    private String saveCdnDownloadAccessTechs() throws Exception {
        dao.insert(preferences);
        return null;
    }

    /**
     * In-memory count only; it is not persisted.
     */
    public int getForegroundStarts() {
        return foregroundStarts;
    }

    public void incrementForegroundStarts() {
        foregroundStarts++;
    }
}
