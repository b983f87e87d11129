/*
 * Finds byte-identical files under six fixed folders of external storage and reports them as JSON
 * groups. findDuplicates gathers candidates with collectFiles and buckets them by exact length.
 * Only files whose length is shared are hashed by computeSha256, and files with the same digest
 * form a duplicate set. In each set the first file is marked as kept and the rest as selected for
 * deletion, and the sizes of the rest feed the wasted-space total.
 */
package com.pelsazo.xraydroid;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DuplicateDetector {

    /**
     * The result holds groups, totalWastedBytes, duplicateCount and groupCount. An exception is
     * printed and may leave keys absent. Group order follows HashMap iteration and can differ
     * between runs.
     */
    public JSONObject findDuplicates() {
        JSONObject result = new JSONObject();
        try {
            File externalStorage = Environment.getExternalStorageDirectory();
            List<File> candidateFiles = new ArrayList<>();

            // Scan only common media and download folders
            String[] targetDirs = {"DCIM", "Pictures", "Download", "Documents", "Movies", "Music"};
            for (String dirName : targetDirs) {
                File dir = new File(externalStorage, dirName);
                if (dir.exists() && dir.isDirectory()) {
                    collectFiles(dir, candidateFiles, 0);
                }
            }

            // Group by size first (files > 50KB)
            Map<Long, List<File>> sizeGroups = new HashMap<>();
            for (File f : candidateFiles) {
                long size = f.length();
                // Only files longer than 51,200 bytes are considered, so files of 50 KB or less
                // never appear in a group.
                if (size > 50 * 1024) {
                    List<File> group = sizeGroups.get(size);
                    if (group == null) {
                        group = new ArrayList<>();
                        sizeGroups.put(size, group);
                    }
                    group.add(f);
                }
            }

            JSONArray duplicateGroupsArray = new JSONArray();
            long totalWasted = 0;
            int duplicateCount = 0;

            // Compute SHA-256 checksum for files in size groups with >1 item
            for (Map.Entry<Long, List<File>> entry : sizeGroups.entrySet()) {
                List<File> sameSizeFiles = entry.getValue();
                // A length no other file shares cannot have a duplicate, so those files are never
                // read or hashed.
                if (sameSizeFiles.size() < 2) continue;

                Map<String, List<File>> hashGroups = new HashMap<>();
                for (File f : sameSizeFiles) {
                    String hash = computeSha256(f);
                    // A file that cannot be read gets a null hash and is left out of every group.
                    if (hash != null) {
                        List<File> hashGroup = hashGroups.get(hash);
                        if (hashGroup == null) {
                            hashGroup = new ArrayList<>();
                            hashGroups.put(hash, hashGroup);
                        }
                        hashGroup.add(f);
                    }
                }

                // Filter hash groups with identical checksums
                for (Map.Entry<String, List<File>> hEntry : hashGroups.entrySet()) {
                    List<File> identical = hEntry.getValue();
                    if (identical.size() > 1) {
                        JSONObject groupObj = new JSONObject();
                        groupObj.put("hash", hEntry.getKey());
                        groupObj.put("size", entry.getKey());

                        JSONArray filesArray = new JSONArray();
                        for (int i = 0; i < identical.size(); i++) {
                            File f = identical.get(i);
                            JSONObject fObj = new JSONObject();
                            fObj.put("name", f.getName());
                            fObj.put("path", f.getAbsolutePath());
                            fObj.put("size", f.length());
                            fObj.put("lastModified", f.lastModified());
                            // The "original" is just the first file in list order, which comes
                            // from the folder order and listFiles, not from dates. Example: three
                            // identical 2 MB files give one original, duplicateCount 2 and 4 MB
                            // wasted.
                            fObj.put("isOriginal", i == 0);
                            fObj.put("selectedForDeletion", i > 0);
                            filesArray.put(fObj);

                            if (i > 0) {
                                totalWasted += f.length();
                                duplicateCount++;
                            }
                        }
                        groupObj.put("files", filesArray);
                        duplicateGroupsArray.put(groupObj);
                    }
                }
            }

            result.put("groups", duplicateGroupsArray);
            result.put("totalWastedBytes", totalWasted);
            result.put("duplicateCount", duplicateCount);
            result.put("groupCount", duplicateGroupsArray.length());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void collectFiles(File dir, List<File> out, int depth) {
        // The starting folder is depth 0, so seven levels down to depth 6 are scanned. Hidden
        // files and folders are skipped.
        if (depth > 6) return;
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                collectFiles(f, out, depth + 1);
            } else if (f.isFile() && !f.getName().startsWith(".")) {
                out.add(f);
            }
        }
    }

    private String computeSha256(File file) {
        // Streams the file in 8 KB chunks so large files are never held whole. The 32-byte digest
        // is returned as 64 lowercase hex characters, and any error, such as a vanished file,
        // returns null.
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            byte[] hashBytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
