/*
 * Builds the string paths of the offline package cache layout: a root folder under the app cache
 * directory, a folder per module, and below it version folders, version zip files, metadata files
 * and files inside a version folder. The methods only join strings and never touch the disk. Each
 * one rejects a null folder, or an empty name, version or path, by throwing RuntimeException. The
 * methods that take a raw module name first rewrite its first "::" to ".".
 */
package com.aliyun.alink.offlinepackage;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class CacheFilePaths {

    /**
     * The result ends with a slash so callers can append a name directly: a cache dir of /data/c
     * gives /data/c/ocache/. A null context throws here instead of failing later with a
     * NullPointerException.
     */
    public static String createRootFolderName(Context ctx) {
        if (ctx == null) {
            throw new RuntimeException("Context is null");
        }

        return ctx.getCacheDir().getPath() + "/ocache/";
    }

    /**
     * xxx/name/
     */
    public static String createModuleFolderName(File root, String name) {
        if (root == null) {
            throw new RuntimeException("root is null");
        }

        if (TextUtils.isEmpty(name)) {
            throw new RuntimeException("moduleName is invalid");
        }

        // Only the first occurrence changes, so a::b::c becomes a.b::c and the folder is
        // /r/a.b::c/ under root /r.
        if (name.contains("::")) {
            // replace first :: mark to .
            name = name.replaceFirst("::", ".");
        }

        StringBuilder builder = new StringBuilder();
        // The trailing separator lets callers append child names: root /r and name m give /r/m/.
        builder.append(root.getAbsolutePath())
               .append(File.separator)
               .append(name)
               .append(File.separator);

        return builder.toString();
    }

    /**
     * xxx/name/version/
     */
    public static String createVersionFolderName(File moduleFolder, String version) {
        if (moduleFolder == null) {
            throw new RuntimeException("moduleFolder is null");
        }

        if (TextUtils.isEmpty(version)) {
            throw new RuntimeException("version is invalid");
        }

        StringBuilder builder = new StringBuilder();
        // This is the second level of the layout: module folder /r/m and version 1.0 give
        // /r/m/1.0/.
        builder.append(moduleFolder.getAbsolutePath())
               .append(File.separator)
               .append(version)
               .append(File.separator);

        return builder.toString();
    }

    /**
     * xxx/name/version/
     */
    public static String createVersionFolderName(File root, String name, String version) {
        if (root == null) {
            throw new RuntimeException("root is null");
        }

        if (TextUtils.isEmpty(name)) {
            throw new RuntimeException("moduleName is invalid");
        }

        if (TextUtils.isEmpty(version)) {
            throw new RuntimeException("version is invalid");
        }

        if (name.contains("::")) {
            // replace first :: mark to .
            name = name.replaceFirst("::", ".");
        }

        StringBuilder builder = new StringBuilder();
        // The result equals createModuleFolderName followed by the two-argument
        // createVersionFolderName, built in one pass: root /r, name a::b and version 2.0 give
        // /r/a.b/2.0/.
        builder.append(root.getAbsolutePath())
               .append(File.separator)
               .append(name)
               .append(File.separator)
               .append(version)
               .append(File.separator);

        return builder.toString();
    }

    /**
     * xxx/name/version.zip
     */
    public static String createZipFileName(File root, String name, String version) {
        if (root == null) {
            throw new RuntimeException("root is null");
        }

        if (TextUtils.isEmpty(name)) {
            throw new RuntimeException("moduleName is invalid");
        }

        if (TextUtils.isEmpty(version)) {
            throw new RuntimeException("version is invalid");
        }

        if (name.contains("::")) {
            // replace first :: mark to .
            name = name.replaceFirst("::", ".");
        }

        StringBuilder builder = new StringBuilder();
        // The zip sits beside the version folder, not inside it: name m and version 1.0 under /r
        // give /r/m/1.0.zip, with no trailing separator.
        builder.append(root.getAbsolutePath())
               .append(File.separator)
               .append(name)
               .append(File.separator)
               .append(version)
               .append(".zip");

        return builder.toString();
    }

    /**
     * xxx/version.zip
     */
    public static String createZipFileName(File moduleFolder, String version) {
        if (moduleFolder == null) {
            throw new RuntimeException("root is null");
        }

        if (TextUtils.isEmpty(version)) {
            throw new RuntimeException("version is invalid");
        }

        // This overload takes an already built module folder, so it does no "::" rewrite: /r/m and
        // 1.0 give /r/m/1.0.zip.
        StringBuilder builder = new StringBuilder();
        builder.append(moduleFolder.getAbsolutePath())
               .append(File.separator)
               .append(version)
               .append(".zip");

        return builder.toString();
    }

    /**
     * xxx/iversion
     */
    public static String createMetaDataFileName(File moduleFile, String version) {
        if (moduleFile == null) {
            throw new RuntimeException("moduleFile is null");
        }

        if (TextUtils.isEmpty(version)) {
            throw new RuntimeException("version is invalid");
        }

        // The metadata file name is the version prefixed with i, placed in the module folder next
        // to the zip: /r/m and 1.0 give /r/m/i1.0.
        String prefix = "i";
        StringBuilder builder = new StringBuilder();
        builder.append(moduleFile.getAbsolutePath())
               .append(File.separator)
               .append(prefix)
               .append(version);

        return builder.toString();
    }

    /**
     * xxx/version/path
     */
    public static String createFileName(File versionFolder, String path) {
        if (versionFolder == null) {
            throw new RuntimeException("versionFolder is null");
        }

        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("path is invalid");
        }
        StringBuilder builder = new StringBuilder();
        String versionFolderPath=versionFolder.getAbsolutePath();
        // Trimming one trailing separator from the folder and one leading separator from the path
        // leaves a single separator at the join: folder /r/m/1.0/ with path /js/a.js gives
        // /r/m/1.0/js/a.js. Only one leading separator is removed, so //a still keeps one.
        if(versionFolderPath.endsWith(File.separator)){
            versionFolderPath = versionFolderPath.substring(0,versionFolderPath.length()-1);
        }
        if(path.startsWith(File.separator)){
            path = path.substring(1);
        }
        builder.append(versionFolderPath)
               .append(File.separator)
               .append(path);

        return builder.toString();
    }
}
