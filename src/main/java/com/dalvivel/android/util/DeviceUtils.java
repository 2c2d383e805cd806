/*
 * Gives the app a lasting per-install id, which the REST client sends as the bearer token on every
 * call.
 */
package com.dalvivel.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * A random id made on first use and kept in the default preferences under "device_id".
     */
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = preferences.getString("device_id", null);
        // Made by the first call. Later calls read the same value until the app's data is cleared.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply saves asynchronously, and the returned value is used right away.
            preferences.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }
}
