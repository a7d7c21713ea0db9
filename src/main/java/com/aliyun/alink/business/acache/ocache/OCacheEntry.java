/*
 * Models one package version cached under a root folder. It has JSON metadata saved beside the
 * package, and either an unpacked folder or a zip checked against md5. restoreMetaData fills an
 * entry from a saved metadata file, and findEntity then inspects disk to bind the folder or zip,
 * deleting leftovers it cannot use. The bound folder entity serves files by relative path for
 * lookups; a zip entity only marks a verified download. onDestroy removes the folder, the zip and
 * the metadata.
 */
package com.aliyun.alink.business.acache.ocache;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.acache.ocache.utils.FileTool;
import com.aliyun.alink.business.acache.ocache.utils.MD5Tool;
import com.aliyun.alink.offlinepackage.CacheFilePaths;
import com.aliyun.alink.utils.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class OCacheEntry {

    static final String TAG = "OCacheEntry";

    public int id;
    public String name;
    public String zip;
    public String version;
    public String md5;
    public String urlPrefix;
    public int isRequiredNew;

    /**
     * ready is saved in the metadata and decides in findEntity whether an existing version folder
     * is used or deleted.
     */
    public boolean expired;
    public long expiredTimeStamp;
    public boolean ready;

    public OCacheEntity zipEntity;
    /**
     * Volatile, so a folder bound on one thread is seen by executor threads that call available()
     * and read from it.
     */
    public volatile OCacheEntity folderEntity;

    /**
     * Returns the literal text "null" when no zip is bound, otherwise the zip's path.
     */
    public String getZipFile() {
        return zipEntity == null ? "null" : zipEntity.dump();
    }

    public String getFolderFile() {
        return folderEntity == null ? "null" : folderEntity.dump();
    }

    public OCacheEntry() {
    }

    public OCacheEntry(OCacheConfig.Package p) {
        this.id = p.id;
        this.name = p.name;
        this.zip = p.zip;
        this.version = p.version;
        this.md5 = p.md5;
        this.urlPrefix = p.urlPrefix;
        this.isRequiredNew = p.isRequiredNew;
    }

    /**
     * Only a bound folder makes the entry usable; a verified zip alone does not.
     */
    public boolean available() {
        return folderEntity != null;
    }

    /**
     * The file name comes from root and version, so deleteMetaData finds the same file only if
     * version has not changed.
     */
    public void saveMetaData(File root) {
        File metaDataFile = new File(CacheFilePaths.createMetaDataFileName(root, version));
        String json = JSON.toJSONString(this);
        FileTool tool = new FileTool();
        tool.saveFile(metaDataFile, json);
    }

    /**
     * file must be the metadata file itself. Only non-empty, readable files
     * whose name starts with "i" are accepted, and nothing on this is changed unless the JSON has
     * a name, a version and a urlPrefix.
     */
    public boolean restoreMetaData(File file) {
        if (!file.isFile()) {
            return false;
        }
        if (!file.getName().startsWith("i")) {
            return false;
        }
        if (!file.canRead()) {
            return false;
        }
        if (file.length() == 0) {
            return false;
        }
        FileTool tool = new FileTool();
        String json = tool.readFile(file);
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        // Parse failures, including Errors, return false and leave this entry unchanged.
        try {
            OCacheEntry entry = JSON.parseObject(json, OCacheEntry.class);
            if (TextUtils.isEmpty(entry.name)) {
                return false;
            }
            if (TextUtils.isEmpty(entry.version)) {
                return false;
            }
            if (TextUtils.isEmpty(entry.urlPrefix)) {
                return false;
            }
            // Only plain fields are copied; the folder and zip entities are not restored here and
            // must be rebuilt by findEntity.
            this.id = entry.id;
            this.name = entry.name;
            this.zip = entry.zip;
            this.version = entry.version;
            this.md5 = entry.md5;
            this.urlPrefix = entry.urlPrefix;
            this.isRequiredNew = entry.isRequiredNew;
            this.ready = entry.ready;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (Error e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    void deleteMetaData(File root) {
        File metaDataFile = new File(CacheFilePaths.createMetaDataFileName(root, version));
        try {
            metaDataFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when root is null or missing. Example: with ready false, a version folder, and
     * a zip that passes the md5 check, the folder is deleted, zipEntity is set, and available()
     * stays false. With ready true and the folder present, any zip of that version is deleted.
     */
    public void findEntity(File root) {
        if (root == null || !root.exists()) {
            return;
        }

        // 先查找版本号文件夹
        if (ready) {
            File versionFolder = new File(CacheFilePaths.createVersionFolderName(root, version));
            if (versionFolder.exists() && versionFolder.isDirectory()) {
                // findEntity never clears folderEntity, so a folder bound earlier stays bound even
                // when this check fails.
                folderEntity = new OCacheFolderEntity(versionFolder);
            }
        } else {
            // A version folder of an entry that never became ready is treated as incomplete and
            // removed.
            File versionFolder = new File(CacheFilePaths.createVersionFolderName(root, version));
            if (versionFolder.exists()) {
                FileTool tool = new FileTool();
                tool.delete(versionFolder);
                ALog.d(TAG, "delete unready folder: " + versionFolder.getPath());
            }
        }

        // 再查找ZIP文件
        File zipFile = new File(CacheFilePaths.createZipFileName(root, version));
        if (zipFile.exists()) {
            if (folderEntity != null) {
                // 如果对应的文件夹存在，则删除多余的zip文件
                FileTool tool = new FileTool();
                tool.delete(zipFile);
            } else {
                // 文件夹不存在，验证zip文件是否可用
                MD5Tool tool = new MD5Tool();
                // The zip is kept only when its contents match md5; otherwise it is deleted, since
                // no folder exists to fall back on.
                if (!tool.valid(zipFile, md5)) {
                    // zip文件不可用，并且该版本的文件夹也不存在，删除该zip文件
                    FileTool fileTool = new FileTool();
                    fileTool.delete(zipFile);
                } else {
                    // zip文件可用
                    zipEntity = new OCacheZipEntity(zipFile);
                }
            }
        }
    }

    /**
     * Deletes whatever is bound on disk, then the metadata file. The entities themselves stay set,
     * so available() can still report true afterwards.
     */
    public void onDestroy(File root) {
        if (zipEntity != null) {
            zipEntity.delete();
        }
        if (folderEntity != null) {
            folderEntity.delete();
        }
        deleteMetaData(root);
    }

    /**
     * Gives a folder or zip one interface: get() returns the backing file, get(file) and
     * getFilePath(file) serve a relative path, and delete removes it from disk.
     */
    public static abstract class OCacheEntity {

        OCacheEntity() {
        }

        public abstract File get();

        abstract InputStream get(String file);

        abstract String getFilePath(String file);

        String dump() {
            // Gives "null" as text when no file is backed.
            return get() == null ? "null" : get().getPath();
        }

        public abstract void delete();
    }

    public static class OCacheFolderEntity extends OCacheEntity {

        private File folder;

        /**
         * A missing folder is only logged and still stored, because getFile checks the folder
         * again on each lookup.
         */
        public OCacheFolderEntity(File folder) {
            if (folder == null || !folder.exists()) {
                ALog.e("ZipEntity", "file is not exist");
            }
            this.folder = folder;
        }

        @Override
        public File get() {
            return folder;
        }

        @Override
        public void delete() {
            if (folder != null && folder.exists()) {
                FileTool tool = new FileTool();
                tool.delete(folder);
            }
        }

        @Override
        InputStream get(String uri) {
            InputStream is = null;
            File file = getFile(uri);
            if (file != null) {
                try {
                    is = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return is;
        }

        @Override
        String getFilePath(String uri) {
            File file = getFile(uri);
            // Returns "" rather than null for a missing file, which callers read as "no file".
            return file != null ? file.getAbsolutePath() : "";
        }

        /**
         * The folder must be an existing, readable directory, and the file must exist, be a
         * readable regular file and be non-empty. A zero-length file counts as missing.
         */
        private File getFile(String uri) {
            File file = null;
            //先判断folder的可用性，如果folder不可用，则不尝试再次获取文件路径
            if (folder == null || !folder.exists() || !folder.isDirectory() || !folder.canRead()) {
                return null;
            }
            try {
                file = new File(CacheFilePaths.createFileName(folder, uri));
                if (file.exists() && file.isFile() && file.canRead() && file.length() > 0) {
                    return file;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static class OCacheZipEntity extends OCacheEntity {

        private File zipFile;

        /**
         * When the file is absent or its name does not end in ".zip", zipFile stays null, so get()
         * returns null.
         */
        public OCacheZipEntity(File zipFile) {
            if (zipFile == null
                    || !zipFile.exists()
                    || !zipFile.getName().endsWith(".zip")) {
                ALog.e("ZipEntity", "file is not exist");
            } else {
                this.zipFile = zipFile;
            }
        }

        @Override
        public File get() {
            return this.zipFile;
        }

        @Override
        InputStream get(String uri) {
            // A zip cannot serve files, so both lookups return null; files come only from an
            // unpacked folder.
            return null;
        }

        @Override
        String getFilePath(String file) {
            return null;
        }

        @Override
        public void delete() {
            FileTool tool = new FileTool();
            tool.delete(zipFile);
            // Cleared so later calls to get() return null for a deleted zip.
            zipFile = null;
        }
    }

}
