/*
 * Measures and deletes removable files in five fixed categories. scanJunk and cleanCategories use
 * the same per-category scan methods, and each scan fills a list from fixed external-storage paths
 * or this app's cache folders via the recursive collectFiles. scanJunk only measures those lists
 * and reports size and count per category key. cleanCategories reruns the scans for the requested
 * keys and deletes what it finds at that moment, so nothing from an earlier scan is carried over.
 */
package com.pelsazo.xraydroid;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JunkCleaner {

    /**
     * Used by the cache scan to locate this app's own cache directories.
     */
    private final Context context;

    public JunkCleaner(Context context) {
        // Keeping the application context avoids holding a shorter-lived context, such as an
        // activity, for this object's lifetime.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns totalReclaimable and a categories object whose keys match the strings
     * cleanCategories accepts. An exception is printed and leaves a partial result.
     */
    public JSONObject scanJunk() {
        JSONObject result = new JSONObject();
        try {
            File extStorage = Environment.getExternalStorageDirectory();
            
            // 1. WhatsApp Media Bloat
            List<File> whatsAppItems = new ArrayList<>();
            scanWhatsApp(extStorage, whatsAppItems);
            long whatsAppSize = calculateSize(whatsAppItems);

            // 2. Telegram Media Cache Bloat
            List<File> telegramItems = new ArrayList<>();
            scanTelegram(extStorage, telegramItems);
            long telegramSize = calculateSize(telegramItems);

            // 3. Gallery Thumbnails Bloat
            List<File> thumbnailsItems = new ArrayList<>();
            scanThumbnails(extStorage, thumbnailsItems);
            long thumbnailsSize = calculateSize(thumbnailsItems);

            // 4. Stale APK Downloads
            List<File> apksItems = new ArrayList<>();
            scanAPKs(new File(extStorage, "Download"), apksItems);
            long apksSize = calculateSize(apksItems);

            // 5. App Caches
            List<File> cacheItems = new ArrayList<>();
            scanAppCache(cacheItems);
            long cacheSize = calculateSize(cacheItems);

            long totalReclaimable = whatsAppSize + telegramSize + thumbnailsSize + apksSize + cacheSize;

            result.put("totalReclaimable", totalReclaimable);
            
            JSONObject categories = new JSONObject();
            
            JSONObject whatsappObj = new JSONObject();
            whatsappObj.put("title", "WhatsApp Media Waste");
            whatsappObj.put("description", "Sent photos/videos, voice notes (.opus), and temporary status clips");
            whatsappObj.put("size", whatsAppSize);
            whatsappObj.put("count", whatsAppItems.size());
            whatsappObj.put("key", "whatsapp");
            categories.put("whatsapp", whatsappObj);

            JSONObject telegramObj = new JSONObject();
            telegramObj.put("title", "Telegram Streaming Cache");
            telegramObj.put("description", "Cached video chunks, audio buffers, and document downloads");
            telegramObj.put("size", telegramSize);
            telegramObj.put("count", telegramItems.size());
            telegramObj.put("key", "telegram");
            categories.put("telegram", telegramObj);

            JSONObject thumbnailsObj = new JSONObject();
            thumbnailsObj.put("title", "Gallery Thumbnail Cache");
            thumbnailsObj.put("description", "Redundant .thumbnails database in DCIM camera folder");
            thumbnailsObj.put("size", thumbnailsSize);
            thumbnailsObj.put("count", thumbnailsItems.size());
            thumbnailsObj.put("key", "thumbnails");
            categories.put("thumbnails", thumbnailsObj);

            JSONObject apksObj = new JSONObject();
            apksObj.put("title", "Stale APK Installers");
            apksObj.put("description", "Downloaded Android package archives lingering in Download/");
            apksObj.put("size", apksSize);
            apksObj.put("count", apksItems.size());
            apksObj.put("key", "apks");
            categories.put("apks", apksObj);

            JSONObject cacheObj = new JSONObject();
            cacheObj.put("title", "System & App Cache");
            cacheObj.put("description", "Temporary logs, crash dumps, and stale Webview caches");
            cacheObj.put("size", cacheSize);
            cacheObj.put("count", cacheItems.size());
            cacheObj.put("key", "cache");
            categories.put("cache", cacheObj);

            result.put("categories", categories);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void scanWhatsApp(File extStorage, List<File> out) {
        // Both the top-level layout and the layout under Android/media are listed, and missing
        // folders are skipped. Hidden folders such as .Statuses are named directly, because
        // collectFiles does not filter hidden entries.
        String[] waPaths = {
            "WhatsApp/Media/WhatsApp Voice Notes",
            "WhatsApp/Media/WhatsApp Video/Sent",
            "WhatsApp/Media/WhatsApp Images/Sent",
            "WhatsApp/Media/WhatsApp Animated Gifs/Sent",
            "WhatsApp/Media/.Statuses",
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes",
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video/Sent",
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images/Sent",
            "Android/media/com.whatsapp/WhatsApp/Media/.Statuses"
        };
        for (String relPath : waPaths) {
            File dir = new File(extStorage, relPath);
            if (dir.exists() && dir.isDirectory()) {
                collectFiles(dir, out);
            }
        }
    }

    private void scanTelegram(File extStorage, List<File> out) {
        String[] tgPaths = {
            "Telegram/Telegram Video",
            "Telegram/Telegram Documents",
            "Telegram/Telegram Audio",
            "Android/data/org.telegram.messenger/cache"
        };
        for (String relPath : tgPaths) {
            File dir = new File(extStorage, relPath);
            if (dir.exists() && dir.isDirectory()) {
                collectFiles(dir, out);
            }
        }
    }

    private void scanThumbnails(File extStorage, List<File> out) {
        // Covers thumbnail folders in both DCIM and Pictures; every file under them is gathered,
        // hidden or not.
        File dcimThumb = new File(extStorage, "DCIM/.thumbnails");
        if (dcimThumb.exists() && dcimThumb.isDirectory()) {
            collectFiles(dcimThumb, out);
        }
        File picturesThumb = new File(extStorage, "Pictures/.thumbnails");
        if (picturesThumb.exists() && picturesThumb.isDirectory()) {
            collectFiles(picturesThumb, out);
        }
    }

    /**
     * Only files directly inside Download are checked, not subfolders. ".apk" matches regardless
     * of case, so "App.APK" counts but ".xapk" and ".apks" do not.
     */
    private void scanAPKs(File downloadDir, List<File> out) {
        if (downloadDir.exists() && downloadDir.isDirectory()) {
            File[] apks = downloadDir.listFiles();
            if (apks == null) return;
            for (File f : apks) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".apk")) {
                    out.add(f);
                }
            }
        }
    }

    /**
     * Reads this app's external and internal cache directories. Either may be null, for example
     * when external storage is unavailable, and is then skipped.
     */
    private void scanAppCache(List<File> out) {
        try {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                collectFiles(cacheDir, out);
            }
            File internalCacheDir = context.getCacheDir();
            if (internalCacheDir != null && internalCacheDir.exists()) {
                collectFiles(internalCacheDir, out);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Recursively adds every regular file below dir, with no depth limit and no hidden-name
     * filter. Directories are never added, so cleaning removes files but leaves the folders in
     * place.
     */
    private void collectFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                collectFiles(f, out);
            } else if (f.isFile()) {
                out.add(f);
            }
        }
    }

    /**
     * Adds up the current lengths; a file that has vanished reports length 0 and adds nothing.
     */
    private long calculateSize(List<File> files) {
        long size = 0;
        for (File f : files) {
            try {
                size += f.length();
            } catch (Exception ignored) {}
        }
        return size;
    }

    /**
     * Each listed key triggers a fresh scan of that category and deletion of the files found.
     * Unknown keys are ignored, and a key repeated in the list has no extra effect. A null list
     * throws inside the try and comes back as success false with the exception message.
     */
    public JSONObject cleanCategories(List<String> keys) {
        JSONObject result = new JSONObject();
        try {
            File extStorage = Environment.getExternalStorageDirectory();
            long reclaimed = 0;
            int deleted = 0;

            if (keys.contains("whatsapp")) {
                List<File> items = new ArrayList<>();
                scanWhatsApp(extStorage, items);
                for (File f : items) {
                    // The size is read before delete because length() of a deleted file is 0. Only
                    // deletions that return true add to the totals, so files that could not be
                    // removed are not counted.
                    long size = f.length();
                    if (f.delete()) {
                        reclaimed += size;
                        deleted++;
                    }
                }
            }

            if (keys.contains("telegram")) {
                List<File> items = new ArrayList<>();
                scanTelegram(extStorage, items);
                for (File f : items) {
                    long size = f.length();
                    if (f.delete()) {
                        reclaimed += size;
                        deleted++;
                    }
                }
            }

            if (keys.contains("thumbnails")) {
                List<File> items = new ArrayList<>();
                scanThumbnails(extStorage, items);
                for (File f : items) {
                    long size = f.length();
                    if (f.delete()) {
                        reclaimed += size;
                        deleted++;
                    }
                }
            }

            if (keys.contains("apks")) {
                List<File> items = new ArrayList<>();
                scanAPKs(new File(extStorage, "Download"), items);
                for (File f : items) {
                    long size = f.length();
                    if (f.delete()) {
                        reclaimed += size;
                        deleted++;
                    }
                }
            }

            if (keys.contains("cache")) {
                List<File> items = new ArrayList<>();
                scanAppCache(items);
                for (File f : items) {
                    long size = f.length();
                    if (f.delete()) {
                        reclaimed += size;
                        deleted++;
                    }
                }
            }

            // success is true even when some or all deletions failed; deletedCount and
            // reclaimedBytes show what was actually removed.
            result.put("success", true);
            result.put("reclaimedBytes", reclaimed);
            result.put("deletedCount", deleted);
            result.put("message", "Cleaned " + deleted + " junk files, recovering " + formatSize(reclaimed));

        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("message", e.getMessage());
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Picks the power of 1024 from the logarithm and maps it to a letter in "KMGTPE". Example:
     * 1536 gives a ratio near 1.06, exp 1, unit K and "1.50 KB", and 5,242,880 gives exp 2 and
     * "5.00 MB". Values under 1024 stay in bytes, and the decimal separator follows the default
     * locale.
     */
    private String formatSize(long size) {
        if (size < 1024) return size + " B";
        double value = size;
        int exp = (int) (Math.log(value) / Math.log(1024.0));
        char unit = "KMGTPE".charAt(exp - 1);
        return String.format("%.2f %sB", value / Math.pow(1024.0, exp), unit);
    }
}
