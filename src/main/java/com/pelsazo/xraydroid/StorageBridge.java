/*
 * Exposes device storage, cleanup, app-list and licence operations to page JavaScript, each as a
 * @JavascriptInterface method that returns a JSON string or nothing. The constructor builds one
 * helper per task, and most methods call the matching helper and serialize its JSONObject. If a
 * helper failed to construct or throws, the method returns a fixed fallback JSON string instead.
 * Methods that open another screen post their work to the activity's UI thread; deleteFiles and
 * getInstalledApps do their work in the calling thread.
 */
package com.pelsazo.xraydroid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageBridge {
    private final MainActivity activity;
    private DiskScanner scanner;
    private JunkCleaner junkCleaner;
    private DuplicateDetector duplicateDetector;
    private TelemetryService telemetryService;
    private LicenseManager licenseManager;


    /**
     * Each helper is built in its own try, so a failing constructor leaves only that field null
     * and only its methods fall back to their default JSON.
     */
    public StorageBridge(MainActivity activity) {
        this.activity = activity;
        try { this.scanner = new DiskScanner(); } catch (Throwable t) { t.printStackTrace(); }
        try { this.junkCleaner = new JunkCleaner(activity); } catch (Throwable t) { t.printStackTrace(); }
        try { this.duplicateDetector = new DuplicateDetector(); } catch (Throwable t) { t.printStackTrace(); }
        try { this.telemetryService = new TelemetryService(activity); } catch (Throwable t) { t.printStackTrace(); }
        try { this.licenseManager = new LicenseManager(activity); } catch (Throwable t) { t.printStackTrace(); }
    }


    @JavascriptInterface
    public boolean hasStoragePermission() {
        try {
            // Android 6 to 10 check the runtime storage permission; below 6 it is granted at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android 11 the answer is all-files access, not the READ permission; on 6 to
                // 10 only READ is checked, although WRITE is also requested. Any exception reports
                // false.
                return Environment.isExternalStorageManager();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }


    @JavascriptInterface
    public void requestStoragePermission() {
        try {
            // Bridge calls arrive off the UI thread, so the work is posted to it and the method
            // returns at once. The page learns the outcome only by calling hasStoragePermission
            // again, for instance from the onAppResume hook MainActivity fires on return.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Android 6 to 10 ask for the runtime storage permission; below 6 there is nothing to ask.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            // Opens this app's own all-files-access page; if nothing handles that,
                            // the fallback opens the general list where the user picks the app.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        } catch (Throwable t) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                activity.startActivity(intent);
                            } catch (Throwable t2) {}
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Request code 1 tags this request in the activity's permission-result
                        // callback.
                        activity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
            });
        } catch (Throwable t) {}
    }


    @JavascriptInterface
    public String getTelemetry() {
        try {
            // A null helper or an exception yields an empty JSON object, so none of the telemetry
            // keys is guaranteed.
            if (telemetryService != null) {
                return telemetryService.getTelemetry().toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "{}";
    }

    @JavascriptInterface
    public String scanDirectory(String dirPath, int maxDepth) {
        try {
            if (scanner != null) {
                // Zero or negative depths become 2: a depth of 0 scans to depth 2, while 5 scans
                // to depth 5. dirPath is passed on unchecked.
                int depth = (maxDepth <= 0) ? 2 : maxDepth; 
                JSONObject result = scanner.scanDirectory(dirPath, depth);
                return result.toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "{\"error\":\"Scan error\"}";
    }

    @JavascriptInterface
    public String scanJunk() {
        try {
            if (junkCleaner != null) {
                JSONObject result = junkCleaner.scanJunk();
                return result.toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "{\"totalReclaimable\":0,\"categories\":{}}";
    }

    @JavascriptInterface
    public String cleanJunk(String categoriesJsonStr) {
        List<String> categoriesList = new ArrayList<String>();
        try {
            // A null or empty argument passes an empty list to cleanCategories; '["a","b"]'
            // becomes the list a, b. Malformed JSON throws and the clean error JSON is returned.
            if (categoriesJsonStr != null && !categoriesJsonStr.isEmpty()) {
                JSONArray catArr = new JSONArray(categoriesJsonStr);
                for (int i = 0; i < catArr.length(); i++) {
                    categoriesList.add(catArr.getString(i));
                }
            }
            if (junkCleaner != null) {
                JSONObject result = junkCleaner.cleanCategories(categoriesList);
                return result.toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "{\"success\":false,\"message\":\"Clean error\"}";
    }

    @JavascriptInterface
    public String findDuplicates() {
        try {
            if (duplicateDetector != null) {
                JSONObject result = duplicateDetector.findDuplicates();
                return result.toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "{\"groups\":[],\"totalWastedBytes\":0,\"duplicateCount\":0}";
    }

    @JavascriptInterface
    public String deleteFiles(String pathsJsonStr) {
        JSONObject result = new JSONObject();
        try {
            // Malformed JSON throws here, before anything is deleted, and yields success false
            // with the exception message.
            JSONArray arr = new JSONArray(pathsJsonStr);
            int deletedCount = 0;
            long deletedBytes = 0;
            for (int i = 0; i < arr.length(); i++) {
                String path = arr.getString(i);
                // Paths are used as given; any that no longer exist are skipped without error and
                // are not counted.
                File f = new File(path);
                if (f.exists()) {
                    // Size is read before deleting because the file is gone afterwards; a failed
                    // delete adds nothing to either total.
                    long size = f.length();
                    if (f.delete()) {
                        deletedCount++;
                        deletedBytes += size;
                    }
                }
            }
            result.put("success", true);
            result.put("deletedCount", deletedCount);
            result.put("deletedBytes", deletedBytes);
        } catch (Throwable t) {
            try {
                // An exception partway through drops the counts of files already deleted, since
                // only success false and the message are reported.
                result.put("success", false);
                result.put("message", t.getMessage());
            } catch (Throwable t2) {}
        }
        return result.toString();
    }

    @JavascriptInterface
    public String getInstalledApps() {
        JSONArray arr = new JSONArray();
        try {
            PackageManager pm = activity.getPackageManager();
            // Flag 0 asks only for basic package info.
            List<PackageInfo> apps = pm.getInstalledPackages(0);
            for (PackageInfo app : apps) {
                if (app.applicationInfo != null) {
                    // Only list user installed applications (not system apps)
                    if ((app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        // System apps that have been updated still carry FLAG_SYSTEM, so they are
                        // left out too.
                        JSONObject item = new JSONObject();
                        item.put("appName", pm.getApplicationLabel(app.applicationInfo).toString());
                        item.put("packageName", app.packageName);
                        item.put("versionName", app.versionName != null ? app.versionName : "1.0");
                        
                        long size = 0;
                        // size is only the length of the base APK at sourceDir, without split
                        // APKs, data or cache, and stays 0 when that file can't be seen.
                        File sourceFile = new File(app.applicationInfo.sourceDir);
                        if (sourceFile.exists()) {
                            size = sourceFile.length();
                        }
                        item.put("size", size);
                        arr.put(item);
                    }
                }
            }
        } catch (Throwable t) {
            // An exception ends the loop, but the apps collected so far are still returned.
            t.printStackTrace();
        }
        return arr.toString();
    }

    @JavascriptInterface
    public void openAppSettings(String packageName) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A null or empty package name opens this app's own details page;
                        // packageName is read inside the Runnable, so the parameter must stay
                        // effectively final.
                        intent.setData(Uri.parse("package:" + (packageName != null && !packageName.isEmpty() ? packageName : activity.getPackageName())));
                        activity.startActivity(intent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        } catch (Throwable t) {}
    }

    @JavascriptInterface
    public String getLicenseInfo() {
        try {
            if (licenseManager != null) {
                JSONObject info = licenseManager.getLicenseInfo();
                return info.toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "{\"isActivated\":false}";
    }

    @JavascriptInterface
    public String activateLicense(String key) {
        try {
            if (licenseManager != null) {
                // The key goes to LicenseManager unchanged; a missing manager or an exception
                // returns success false with a fixed message.
                JSONObject result = licenseManager.verifyAndActivate(key);
                return result.toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "{\"success\":false,\"message\":\"Activation error\"}";
    }
}
