/*
 * Summarizes a storage directory as JSON for display. scanDirectory resolves the root, falling
 * back to external storage, and asks buildTreeNode for a tree with sizes. It asks findLargeFiles
 * for big files, then sorts and trims that list. buildTreeNode recurses while under maxDepth and
 * past that uses calculateQuickSize for a one-level estimate. categorizeFile tags files by
 * extension, and nothing is kept between calls.
 */
package com.pelsazo.xraydroid;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiskScanner {

    /**
     * Returns "tree" and "largeFiles", or only "error" when the root is missing or unreadable. A
     * later exception is printed and swallowed, so the caller may get a partial object, such as a
     * tree without largeFiles.
     */
    public JSONObject scanDirectory(String rootPath, int maxDepth) {
        JSONObject result = new JSONObject();
        try {
            File root = (rootPath == null || rootPath.isEmpty())
                    ? Environment.getExternalStorageDirectory()
                    : new File(rootPath);

            if (!root.exists() || !root.canRead()) {
                result.put("error", "Directory not accessible or permission denied");
                return result;
            }

            JSONObject tree = buildTreeNode(root, 0, maxDepth);
            result.put("tree", tree);

            // Collect files of at least 50 MB, up to three levels deep
            List<File> largeFiles = new ArrayList<>();
            // 50 * 1024 * 1024 is 52,428,800 bytes and still fits in an int. This search ignores
            // maxDepth.
            findLargeFiles(root, largeFiles, 50 * 1024 * 1024, 0);
            // Comparing f2 to f1 puts the largest file first.
            Collections.sort(largeFiles, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.compare(f2.length(), f1.length());
                }
            });

            JSONArray largeFilesArray = new JSONArray();
            // Keeps at most the 50 biggest files.
            for (int i = 0; i < Math.min(50, largeFiles.size()); i++) {
                File f = largeFiles.get(i);
                JSONObject fJson = new JSONObject();
                fJson.put("name", f.getName());
                fJson.put("path", f.getAbsolutePath());
                fJson.put("size", f.length());
                fJson.put("category", categorizeFile(f.getName()));
                fJson.put("lastModified", f.lastModified());
                largeFilesArray.put(fJson);
            }
            result.put("largeFiles", largeFilesArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A file node carries its own size, and a directory node's size is the sum of its children's
     * sizes. The root is depth 0, and children are expanded while depth < maxDepth. With maxDepth
     * 1, the root's children are full nodes and their children become shallow summaries; with
     * maxDepth 0, every child of the root is shallow.
     */
    private JSONObject buildTreeNode(File file, int depth, int maxDepth) throws Exception {
        JSONObject node = new JSONObject();
        // A path with an empty name, such as "/", gets a fixed label.
        node.put("name", file.getName().isEmpty() ? "Internal Storage" : file.getName());
        node.put("path", file.getAbsolutePath());
        node.put("isDirectory", file.isDirectory());

        if (file.isFile()) {
            node.put("size", file.length());
            node.put("category", categorizeFile(file.getName()));
            return node;
        }

        JSONArray children = new JSONArray();
        long totalSize = 0;

        // A null listing makes the directory report size 0 and no children instead of failing.
        File[] list = file.listFiles();
        if (list != null) {
            for (File child : list) {
                // Skip hidden entries below the root and the data/obb folders
                String childName = child.getName();
                // depth belongs to the directory being listed, so hidden entries directly under
                // the root are kept.
                if (childName.startsWith(".") && depth > 0) continue;
                // This name test applies at every level and ignores case, so such entries are left
                // out of both the children and the size total.
                if (childName.equalsIgnoreCase("data") || childName.equalsIgnoreCase("obb")) continue;

                if (depth < maxDepth) {
                    JSONObject childNode = buildTreeNode(child, depth + 1, maxDepth);
                    totalSize += childNode.optLong("size", 0);
                    children.put(childNode);
                } else {
                    // Shallow summary beyond max depth
                    long quickSize = calculateQuickSize(child);
                    // A shallow size counts only files directly inside the child, so content in
                    // deeper folders is not included in totals at this boundary.
                    totalSize += quickSize;
                    JSONObject shallowNode = new JSONObject();
                    shallowNode.put("name", child.getName());
                    shallowNode.put("path", child.getAbsolutePath());
                    shallowNode.put("isDirectory", child.isDirectory());
                    shallowNode.put("size", quickSize);
                    // Shallow directory nodes get category "folder" and no children array.
                    shallowNode.put("category", child.isDirectory() ? "folder" : categorizeFile(child.getName()));
                    children.put(shallowNode);
                }
            }
        }

        node.put("size", totalSize);
        node.put("children", children);
        return node;
    }

    /**
     * A directory's result sums only its immediate files; it is 0 when the listing fails.
     */
    private long calculateQuickSize(File dir) {
        if (dir.isFile()) return dir.length();
        long size = 0;
        try {
            File[] list = dir.listFiles();
            if (list != null) {
                for (File f : list) {
                    if (f.isFile()) {
                        size += f.length();
                    }
                }
            }
        } catch (Throwable ignored) {}
        return size;
    }

    private void findLargeFiles(File dir, List<File> found, long minBytes, int depth) {
        // Directories at depths 0, 1 and 2 are listed, so files up to three levels below the root
        // are found.
        if (depth > 2) return;
        try {
            String name = dir.getName();
            // The starting directory is tested too, so a root with one of these names yields
            // nothing.
            if (name.startsWith(".") || name.equalsIgnoreCase("data") || name.equalsIgnoreCase("obb")) return;

            File[] list = dir.listFiles();
            if (list == null) return;
            for (File f : list) {
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    findLargeFiles(f, found, minBytes, depth + 1);
                } else if (f.isFile()) {
                    if (f.length() >= minBytes) {
                        found.add(f);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Matching is on the lowercased name, so "IMG.JPG" is "photos"; any unlisted extension is
     * "other".
     */
    private String categorizeFile(String fileName) {
        String name = fileName.toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".webp") || name.endsWith(".heic")) return "photos";
        if (name.endsWith(".mp4") || name.endsWith(".mkv") || name.endsWith(".mov") || name.endsWith(".avi") || name.endsWith(".webm")) return "videos";
        if (name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".aac") || name.endsWith(".flac") || name.endsWith(".opus")) return "audio";
        if (name.endsWith(".pdf") || name.endsWith(".doc") || name.endsWith(".docx") || name.endsWith(".xlsx") || name.endsWith(".pptx") || name.endsWith(".txt")) return "documents";
        if (name.endsWith(".apk") || name.endsWith(".xapk") || name.endsWith(".apks")) return "apks";
        if (name.endsWith(".zip") || name.endsWith(".rar") || name.endsWith(".7z") || name.endsWith(".tar") || name.endsWith(".gz")) return "archives";
        return "other";
    }
}
