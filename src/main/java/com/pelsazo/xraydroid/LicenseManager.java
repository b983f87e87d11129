/*
 * Keeps the license key, activation flag and activation time in private SharedPreferences and
 * returns them as JSON. verifyAndActivate checks the format of an entered key and, if it passes,
 * writes all three values together. getLicenseInfo reads them back and uses defaults when nothing
 * has been saved.
 */
package com.pelsazo.xraydroid;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class LicenseManager {
    private static final String PREF_NAME = "pelsazo_license_pref";
    private static final String KEY_LICENSE = "license_key";
    private static final String KEY_STATUS = "license_status";
    private static final String KEY_ACTIVATED_AT = "activated_at";

    private final SharedPreferences prefs;

    public LicenseManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Before any activation this returns isActivated false, an empty licenseKey and activatedAt 0,
     * and the edition text follows the flag.
     */
    public JSONObject getLicenseInfo() {
        JSONObject result = new JSONObject();
        try {
            String key = prefs.getString(KEY_LICENSE, "");
            boolean isActivated = prefs.getBoolean(KEY_STATUS, false);
            long activatedAt = prefs.getLong(KEY_ACTIVATED_AT, 0);

            result.put("isActivated", isActivated);
            result.put("licenseKey", key);
            result.put("edition", isActivated ? "Lifetime Universal Pro ($11.82)" : "Free Community Edition");
            result.put("supportEmail", "support@helpdesk.example");
            result.put("activatedAt", activatedAt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public JSONObject verifyAndActivate(String key) {
        JSONObject result = new JSONObject();
        try {
            String cleanKey = key == null ? "" : key.trim().toUpperCase();
            // A key passes if, after trimming and upper-casing, it has at least 12 characters and
            // contains "XRAY" or a hyphen. Example: " xray-1234-abcd " becomes "XRAY-1234-ABCD",
            // 14 characters, and passes. "abcdefghijkl" has 12 characters but neither marker, so
            // it fails, and a null key becomes empty and fails.
            boolean isValid = cleanKey.length() >= 12 && (cleanKey.contains("XRAY") || cleanKey.contains("-"));

            if (isValid) {
                // apply() writes to disk in the background but updates the in-memory values at
                // once, so a following getLicenseInfo sees the new state. A key that fails leaves
                // any earlier activation untouched.
                prefs.edit()
                        .putString(KEY_LICENSE, cleanKey)
                        .putBoolean(KEY_STATUS, true)
                        .putLong(KEY_ACTIVATED_AT, System.currentTimeMillis())
                        .apply();

                result.put("success", true);
                result.put("message", "License successfully activated! Universal Pro unlocked for Android, Mac, and Windows.");
                result.put("licenseKey", cleanKey);
            } else {
                result.put("success", false);
                result.put("message", "Invalid license key format. Please verify your receipt or contact support@helpdesk.example.");
            }
        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("message", e.getMessage());
            } catch (Exception ignored) {}
        }
        return result;
    }
}
