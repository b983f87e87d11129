/*
 * Calls the bridge methods the page uses against Robolectric's fake storage, memory, battery,
 * app-op and package services, and checks the JSON strings they return. The file helper writes
 * files under the shadow external storage directory, filling each one with its seed byte, so equal
 * seeds and sizes give equal content. Each test sets up its own device state first, and the
 * expected numbers are traced from that state.
 */
package com.pelsazo.xraydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Calls the bridge that MainActivity registered on its WebView, as the page's scripts do. */
@RunWith(RobolectricTestRunner.class)
public class StorageBridgeTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The bridge comes from the activity's own WebView, so the test exercises the instance
     * MainActivity registered rather than one it builds itself.
     */
    private final StorageBridge bridge = (StorageBridge) shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
            .getJavascriptInterface("AndroidBridge");
    private final File ext = Environment.getExternalStorageDirectory();

    /**
     * Creates any missing parent folders, then writes size copies of the seed byte, so two calls
     * with the same size and seed give byte-identical files.
     */
    private File file(File dir, String path, int size, int seed) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) seed);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void telemetryComesFromTheDevice() throws Exception {
        // With the shadow's 4096-byte blocks, 1000 blocks give 4096000 bytes in total and 750 used
        // blocks give 3072000, which is 75 percent. Memory of 8000 with 2000 available gives 6000
        // used, also 75 percent.
        ShadowStatFs.registerStats(ext, 1000, 250, 250);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8000;
        memory.availMem = 2000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Level 30 on a scale of 40 is 75 percent, and the temperature extra is in tenths of a
        // degree, so 312 becomes 31.2 °C.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 40)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));

        JSONObject t = new JSONObject(bridge.getTelemetry());
        assertEquals(4096000L, t.getLong("totalStorage"));
        assertEquals(3072000L, t.getLong("usedStorage"));
        assertEquals(75, t.getInt("storagePercent"));
        assertEquals(6000L, t.getLong("usedMem"));
        assertEquals(75, t.getInt("memPercent"));
        assertEquals(75, t.getInt("batteryLevel"));
        assertEquals(31.2, t.getDouble("batteryTempC"), 0.001);
    }

    @Test
    public void storagePermissionOpensAllFilesAccessForThisApp() {
        ShadowEnvironment.addExternalDir("sdcard");
        // With the all-files app op at its default mode the bridge reports no permission, and a
        // request opens the all-files-access settings screen for this package.
        allFilesAccess(AppOpsManager.MODE_DEFAULT);
        assertFalse(bridge.hasStoragePermission());
        bridge.requestStoragePermission();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:com.pelsazo.xraydroid", intent.getDataString());
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(bridge.hasStoragePermission());

        // Android 6 to 10 use the runtime storage permission instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        // SDK_INT is a static field seen by the rest of the run, so the finally block puts it back
        // even when an assertion fails.
        try {
            assertFalse(bridge.hasStoragePermission());
            bridge.requestStoragePermission();
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            assertTrue(bridge.hasStoragePermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app op for this app's uid and package.
     */
    private void allFilesAccess(int mode) {
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }

    @Test
    public void diskScanSizesFoldersAndListsLargeFiles() throws Exception {
        File root = new File(ext, "scan");
        file(root, "a/x.txt", 100, 1);
        file(root, "a/b/y.txt", 200, 2);
        file(root, "a/.hidden", 50, 3);
        file(root, "data/z.txt", 300, 4);
        // setLength makes a 60 MB file without writing its bytes, which is enough for it to be
        // listed in largeFiles.
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "movie.mp4"), "rw")) {
            big.setLength(60L * 1024 * 1024);
        }

        // Folder a holds x.txt at 100 bytes plus y.txt at 200, so it is 300, and the 50-byte
        // .hidden is left out. The root total is that 300 plus the 60 MB movie, so the 300 bytes
        // under data are not counted, and a's two children are x.txt and folder b.
        JSONObject scan = new JSONObject(bridge.scanDirectory(root.getPath(), 0));
        JSONObject tree = scan.getJSONObject("tree");
        assertEquals(60L * 1024 * 1024 + 300, tree.getLong("size"));
        assertEquals(2, tree.getJSONArray("children").length());
        JSONObject a = child(tree, "a");
        assertEquals(300, a.getLong("size"));
        assertEquals(2, a.getJSONArray("children").length());
        assertEquals("y.txt", child(a, "b").getJSONArray("children").getJSONObject(0).getString("name"));
        JSONObject large = scan.getJSONArray("largeFiles").getJSONObject(0);
        assertEquals("movie.mp4", large.getString("name"));
        assertEquals("videos", large.getString("category"));

        // A path that does not exist gives an object with an error key instead of a tree.
        assertTrue(new JSONObject(bridge.scanDirectory(new File(ext, "missing").getPath(), 2)).has("error"));
    }

    /**
     * Looks a child up by name, so the test does not depend on the order in which the bridge lists
     * children.
     */
    private static JSONObject child(JSONObject node, String name) throws Exception {
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            if (children.getJSONObject(i).getString("name").equals(name)) return children.getJSONObject(i);
        }
        throw new AssertionError(name + " not in " + node);
    }

    @Test
    public void junkIsScannedAndChosenCategoriesCleaned() throws Exception {
        // Each category gets one file of 10, 20, 30, 40 or 50 bytes, in the order of the keys
        // below. Category i must therefore report size 10 × (i + 1) and count 1, and the sizes add
        // up to 150.
        File voice = file(ext, "WhatsApp/Media/WhatsApp Voice Notes/v.opus", 10, 1);
        file(ext, "Telegram/Telegram Video/t.mp4", 20, 2);
        File thumb = file(ext, "DCIM/.thumbnails/th.jpg", 30, 3);
        File apk = file(ext, "Download/old.apk", 40, 4);
        File cache = file(activity.getCacheDir(), "c.tmp", 50, 5);

        JSONObject junk = new JSONObject(bridge.scanJunk());
        JSONObject categories = junk.getJSONObject("categories");
        String[] keys = {"whatsapp", "telegram", "thumbnails", "apks", "cache"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], 10L * (i + 1), categories.getJSONObject(keys[i]).getLong("size"));
            assertEquals(keys[i], 1, categories.getJSONObject(keys[i]).getInt("count"));
        }
        assertEquals(150, junk.getLong("totalReclaimable"));

        // A malformed category list must fail as a whole and delete nothing.
        JSONObject bad = new JSONObject(bridge.cleanJunk("[apks"));
        assertFalse(bad.getBoolean("success"));
        assertTrue(apk.exists());

        // Cleaning apks and thumbnails frees 40 + 30 = 70 bytes and removes those two files, while
        // the voice note and the cache file stay.
        JSONObject clean = new JSONObject(bridge.cleanJunk("[\"apks\",\"thumbnails\"]"));
        assertTrue(clean.getBoolean("success"));
        assertEquals(70, clean.getLong("reclaimedBytes"));
        assertFalse(apk.exists() || thumb.exists());
        assertTrue(voice.exists() && cache.exists());
    }

    @Test
    public void duplicatesAreFoundAndSelectedOnesDeleted() throws Exception {
        // a.jpg and b.jpg share size and seed, so they form the one group, while c.jpg matches
        // them only in size. The two identical 10 KB text files are expected to be left out
        // entirely, and the single-group assertion depends on that.
        int size = 60 * 1024;
        file(ext, "DCIM/a.jpg", size, 1);
        file(ext, "Download/b.jpg", size, 1);
        file(ext, "Pictures/c.jpg", size, 2);
        file(ext, "Documents/s1.txt", 10 * 1024, 3);
        file(ext, "Movies/s2.txt", 10 * 1024, 3);
        // Same size and same first 3 MB, different last byte: not duplicates.
        for (int last = 6; last <= 7; last++) {
            Files.write(file(ext, "Music/m" + last + ".mp3", 3 << 20, 5).toPath(), new byte[] {(byte) last}, StandardOpenOption.APPEND);
        }

        JSONObject dup = new JSONObject(bridge.findDuplicates());
        assertEquals(1, dup.getJSONArray("groups").length());
        JSONArray files = dup.getJSONArray("groups").getJSONObject(0).getJSONArray("files");
        assertEquals(2, files.length());
        // Wasted bytes count each copy beyond the first: one extra 60 KB copy gives 61440 bytes
        // and a duplicate count of 1.
        assertEquals(size, dup.getLong("totalWastedBytes"));
        assertEquals(1, dup.getInt("duplicateCount"));

        // The group's second file comes marked for deletion and its first is kept. Deleting it
        // together with a path that does not exist counts just the file actually removed: 1 file
        // of 61440 bytes.
        String selected = files.getJSONObject(1).getString("path");
        assertTrue(files.getJSONObject(1).getBoolean("selectedForDeletion"));
        JSONObject deleted = new JSONObject(bridge.deleteFiles(new JSONArray(Arrays.asList(selected, ext + "/gone.jpg")).toString()));
        assertEquals(1, deleted.getInt("deletedCount"));
        assertEquals(size, deleted.getLong("deletedBytes"));
        assertFalse(new File(selected).exists());
        assertTrue(new File(files.getJSONObject(0).getString("path")).exists());

        // Input that is not a JSON array gives success false.
        assertFalse(new JSONObject(bridge.deleteFiles("not json")).getBoolean("success"));
    }

    @Test
    public void installedUserAppsAreListedAndSettingsOpened() throws Exception {
        // The FLAG_SYSTEM package must be filtered out, while the plain one is listed with its
        // version name.
        install("com.example.notes", 0, "2.1");
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, "1.5");

        JSONArray apps = new JSONArray(bridge.getInstalledApps());
        String listed = apps.toString();
        assertTrue(listed.contains("\"packageName\":\"com.example.notes\""));
        assertTrue(listed.contains("\"versionName\":\"2.1\""));
        assertFalse(listed.contains("com.example.system"));

        bridge.openAppSettings("com.example.notes");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.example.notes", intent.getDataString());
        // An empty package name falls back to this app's own details screen.
        bridge.openAppSettings("");
        assertEquals("package:com.pelsazo.xraydroid", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a package with the shadow PackageManager, with its sourceDir pointing at a real
     * 10-byte file.
     */
    private void install(String packageName, int flags, String version) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = file(ext, packageName + ".apk", 10, 0).getPath();
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void licenceStaysFreeForKeysFailingTheFormatCheck() throws Exception {
        // Without activation the bridge reports the free edition. An empty key and a short XRAY-
        // key are both rejected and leave it unactivated.
        JSONObject info = new JSONObject(bridge.getLicenseInfo());
        assertFalse(info.getBoolean("isActivated"));
        assertEquals("Free Community Edition", info.getString("edition"));
        for (String key : new String[] {"", "XRAY-1"}) {
            assertFalse(new JSONObject(bridge.activateLicense(key)).getBoolean("success"));
        }
        assertFalse(new JSONObject(bridge.getLicenseInfo()).getBoolean("isActivated"));
    }
}
