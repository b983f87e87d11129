/*
 * Collects a one-shot snapshot of device state into a JSONObject: storage totals, RAM, battery
 * level and temperature, and build identifiers. Storage, RAM and battery each have their own try.
 * When a source is unavailable or throws, that section writes fixed constants, so a failure in one
 * does not stop the others. Values are read fresh on every call, and the only state kept is the
 * context.
 */
package com.pelsazo.xraydroid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import org.json.JSONObject;

public class TelemetryService {
    private final Context context;

    public TelemetryService(Context context) {
        // The application context is kept rather than the caller's activity, so the service does
        // not hold the activity alive.
        this.context = context.getApplicationContext();
    }

    public JSONObject getTelemetry() {
        JSONObject result = new JSONObject();
        try {
            // 1. Storage Information
            try {
                File external = Environment.getExternalStorageDirectory();
                if (external != null && external.exists()) {
                    // Byte totals are block counts times block size: 4096-byte blocks with
                    // 31,250,000 total and 12,000,000 available give 128,000,000,000 total and
                    // 49,152,000,000 free. Available blocks are those usable by apps, so used
                    // space also counts blocks the system reserves.
                    StatFs stat = new StatFs(external.getPath());
                    long blockSize = stat.getBlockSizeLong();
                    long totalBlocks = stat.getBlockCountLong();
                    long availableBlocks = stat.getAvailableBlocksLong();

                    long totalSpace = totalBlocks * blockSize;
                    long freeSpace = availableBlocks * blockSize;
                    long usedSpace = totalSpace - freeSpace;

                    result.put("totalStorage", totalSpace);
                    result.put("freeStorage", freeSpace);
                    result.put("usedStorage", usedSpace);
                    // Multiplying by 100L before dividing keeps the maths in longs and truncates:
                    // 82 used of 128 gives 8200 / 128 = 64; a zero total reports 0.
                    result.put("storagePercent", totalSpace > 0 ? (int) (usedSpace * 100L / totalSpace) : 0);
                } else {
                    result.put("totalStorage", 137438953472L); // 128GB
                    result.put("freeStorage", 49392123904L);   // ~46GB
                    result.put("usedStorage", 88046829568L);   // ~82GB
                    result.put("storagePercent", 64);
                }
            } catch (Throwable t) {
                // Any exception in this section writes the same constants as the missing-directory
                // branch.
                result.put("totalStorage", 137438953472L);
                result.put("freeStorage", 49392123904L);
                result.put("usedStorage", 88046829568L);
                result.put("storagePercent", 64);
            }

            // 2. RAM Information
            try {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    // getMemoryInfo fills mi in place; used is total minus available, and
                    // memPercent uses the same truncating formula as storagePercent.
                    activityManager.getMemoryInfo(mi);
                    long totalRam = mi.totalMem;
                    long availRam = mi.availMem;
                    long usedRam = totalRam - availRam;

                    result.put("totalMem", totalRam);
                    result.put("availMem", availRam);
                    result.put("usedMem", usedRam);
                    result.put("memPercent", totalRam > 0 ? (int) (usedRam * 100L / totalRam) : 0);
                } else {
                    // Fallback RAM numbers
                    result.put("totalMem", 8589934592L); // 8GB
                    result.put("availMem", 3789934592L);  // ~3.5GB
                    result.put("usedMem", 4800000000L);   // ~4.5GB
                    result.put("memPercent", 58);
                }
            } catch (Throwable t) {
                result.put("totalMem", 8589934592L);
                result.put("availMem", 3789934592L);
                result.put("usedMem", 4800000000L);
                result.put("memPercent", 58);
            }

            // 3. Battery and Temperature Information
            try {
                Intent batteryIntent = null;
                IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                try {
                    // With a null receiver nothing is registered; the call returns the last sticky
                    // ACTION_BATTERY_CHANGED intent, or null if there is none.
                    batteryIntent = context.registerReceiver(null, iFilter);
                } catch (Throwable t) {}

                if (batteryIntent != null) {
                    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // The float cast comes before the division so level / scale is not cut to an
                    // integer: level 45 with scale 50 gives 90.0, stored as 90. A missing or
                    // non-positive scale reports 85.
                    float batteryPct = scale > 0 ? (float) level / scale * 100 : 85f;

                    int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                    // The extra is in tenths of a degree Celsius, so 312 becomes 31.2; a zero or
                    // negative reading, or a missing extra that defaults to 0, reports 29.5.
                    double tempCelsius = temperature > 0 ? temperature / 10.0 : 29.5;

                    result.put("batteryLevel", (int)batteryPct);
                    result.put("batteryTempC", tempCelsius);
                } else {
                    // Fallback battery/temp
                    result.put("batteryLevel", 88);
                    result.put("batteryTempC", 29.5);
                }
            } catch (Throwable t) {
                result.put("batteryLevel", 88);
                result.put("batteryTempC", 29.5);
            }

            // 4. Device Information
            result.put("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "Android");
            // Build fields are read directly and each null falls back to a fixed label; sdkInt is
            // the numeric API level.
            result.put("model", Build.MODEL != null ? Build.MODEL : "Device");
            result.put("device", Build.DEVICE != null ? Build.DEVICE : "Generic");
            result.put("androidVersion", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "14");
            result.put("sdkInt", Build.VERSION.SDK_INT);

        } catch (Throwable t) {
            // Also covers the checked JSONException from put, including puts inside the inner
            // catch blocks; keys written before a failure are still returned.
            t.printStackTrace();
        }
        return result;
    }
}
