/*
 * Loads the reader configuration only when first needed and exposes its reader, settings and
 * floating-menu sections through getters that return null at the first missing level. getConfig
 * loads once under the instance lock and keeps the result. saveConfig replaces that kept object
 * and also writes it to disk, so later getters see the new config without a reload. load tries the
 * saved file first and then the bundled asset, logging each failure.
 */
package com.sollario.reader_sdk.component.config;

import android.app.Application;
import android.util.Log;

import com.google.gson.Gson;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.preferences.ReaderPreferences;
import com.sollario.utilities.FileManipUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The reader configuration: the one last saved through saveConfig (a JSON file in the app's files
 * dir, its name kept in the internal preferences), else the default asset reader_config.json. Also
 * holds the publication guid the host asked for (the unique id).
 */
public class PSConfigManager {
    private static final String TAG = "PS_" + PSConfigManager.class.getSimpleName();
    private static final String DEFAULT_CONFIG_ASSET = "reader_config.json";
    private static final String PREF_SAVED_CONFIG = "saved_psconfig_name";

    private final Application mApplication;
    private final Gson mGson = new Gson();
    private PSConfig mConfig;
    private String mUniqueId;

    public PSConfigManager(Application application) {
        mApplication = application;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }

    /**
     * A failed load leaves mConfig null, so the next call tries to load again instead of keeping
     * the failure.
     */
    public synchronized PSConfig getConfig() {
        if (mConfig == null) {
            mConfig = load();
        }
        return mConfig;
    }

    public PSConfigGenericReader getReader() {
        PSConfig config = getConfig();
        return config != null ? config.getReader() : null;
    }

    public PSConfigGenericReaderSettings getReaderSettings() {
        PSConfigGenericReader reader = getReader();
        return reader != null ? reader.getSettings() : null;
    }

    public PSConfigFloatingMenu getReaderFloatingMenu() {
        PSConfigGenericReader reader = getReader();
        return reader != null ? reader.getFloatingMenu() : null;
    }

    /** Screenshots are allowed unless the settings forbid them. */
    public boolean allowScreenshots() {
        PSConfigGenericReaderSettings settings = getReaderSettings();
        // With no config at all this returns true, and getReaderBackgroundColor returns null.
        return settings == null || settings.allowScreenshots;
    }

    public String getReaderBackgroundColor() {
        PSConfigGenericReaderSettings settings = getReaderSettings();
        return settings != null ? settings.backgroundColor : null;
    }

    /** Makes config the current one and writes it to files/<name>, which later starts read. */
    public synchronized void saveConfig(PSConfig config, String name) {
        if (config == null) return;
        // The in-memory config is replaced before the write, so it stays in use for this process
        // even when writing fails.
        mConfig = config;
        try {
            FileUtils.writeStringToFile(new File(mApplication.getFilesDir(), name), mGson.toJson(config), StandardCharsets.UTF_8);
            // The name is recorded only after the file write succeeds, so a failed write leaves
            // the previously saved name in place.
            ReaderPreferences.getInternalPrefs().edit().putString(PREF_SAVED_CONFIG, name).apply();
        } catch (Exception e) {
            Log.e(TAG, "saveConfig failed", e);
        }
    }

    private PSConfig load() {
        try {
            String name = ReaderPreferences.getInternalPrefs().getString(PREF_SAVED_CONFIG, null);
            File saved = name != null ? new File(mApplication.getFilesDir(), name) : null;
            // A recorded name whose file is missing falls through to the default asset.
            if (saved != null && saved.isFile()) {
                return mGson.fromJson(FileUtils.readFileToString(saved, StandardCharsets.UTF_8), PSConfig.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "saved config unreadable, using the default", e);
        }
        try {
            // Null results from here reach every getter, which then return null, or true for
            // allowScreenshots.
            return mGson.fromJson(FileManipUtils.loadAssetTextAsString(mApplication, DEFAULT_CONFIG_ASSET), PSConfig.class);
        } catch (Exception e) {
            Log.e(TAG, "default config unreadable", e);
            return null;
        }
    }
}
