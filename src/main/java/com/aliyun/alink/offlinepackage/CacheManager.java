/*
 * Keeps the in-memory index of cached offline packages, keyed by module name. After loading, each
 * list holds the chosen newest entry and, at most, one older available fallback behind it. The
 * constructor starts a background InitTask that fills the index from metadata files on disk. Every
 * public method locks the same monitor, so a read that gets the lock before that thread sees an
 * empty index. onNewConfig merges a new configuration into the index and returns the entries that
 * hitPackage or step 2 mark for download. bindFolderEntities later narrows a module to the entry
 * whose files were bound.
 */
package com.aliyun.alink.offlinepackage;

import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.acache.AOfflinePackageConfig;
import com.aliyun.alink.business.acache.ocache.OCache;
import com.aliyun.alink.business.acache.ocache.OCacheConfig;
import com.aliyun.alink.business.acache.ocache.OCacheEntry;
import com.aliyun.alink.business.acache.ocache.utils.FileTool;
import com.aliyun.alink.business.acache.ocache.utils.VersionTool;
import com.aliyun.alink.utils.ALog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CacheManager {

    /**
     * The lists are changed in place by hitPackage and bindFolderEntities. Keys are the names
     * stored in the entries, which can differ from folder names, because folder names have the
     * first :: replaced.
     */
    private Map<String, List<OCacheEntry>> cachedEntries = new HashMap<>(); //key:name, value:entries of that module

    public CacheManager() {
        // Loading runs off the calling thread, so the constructor returns before the index is
        // filled.
        new Thread(new InitTask(this)).start();
    }

    // read all meta data from disk
    final synchronized void loadFromDisk() throws IOException {
        //get all modules
        File rootFolder = OCache.getDefault().rootFolder;
        // mkdir creates only the last level and its result is ignored. If the folder still does
        // not exist, listFiles returns null and loading is skipped.
        rootFolder.mkdir();
        File[] moduleFolders = rootFolder.listFiles();
        if (moduleFolders != null) {
            // get all versions
            for (File moduleFolder : moduleFolders) {
                List<OCacheEntry> moduleEntryList = new ArrayList<>();
                // listFiles yields null for a plain file at module level, so such files are
                // skipped.
                File[] metaFiles = moduleFolder.listFiles();
                if (metaFiles != null && metaFiles.length != 0) {
                    for (File metaFile : metaFiles) {
                        // Subfolders are skipped and only plain files are read as metadata; files
                        // that restoreMetaData rejects are ignored.
                        if (!metaFile.isDirectory()) {
                            OCacheEntry versionEntry = new OCacheEntry();
                            if (versionEntry.restoreMetaData(metaFile)) {
                                // The keep-or-destroy test below measures 604800000 ms from
                                // expiredTimeStamp. An entry marked expired 8 days ago is
                                // destroyed; one marked 6 days ago, or never marked, is kept.
                                versionEntry.findEntity(moduleFolder);
                                // expired entries are kept for 7 days
                                if (!versionEntry.expired || System.currentTimeMillis() - versionEntry.expiredTimeStamp <= 604800000L) {
                                    moduleEntryList.add(versionEntry);
                                } else {
                                    versionEntry.onDestroy(moduleFolder);
                                }
                            }
                        }
                    }
                    // A folder left with no usable entry is deleted entirely, so an empty module
                    // does not reappear on the next load.
                    if (moduleEntryList.isEmpty()) {
                        new FileTool().delete(moduleFolder);
                    } else {
                        if (moduleEntryList.size() > 1) {
                            //filter version
                            OCacheEntry newVersionEntry = null;
                            // The candidate is replaced whenever VersionTool.compare(entry,
                            // candidate) returns true, so the pick depends on that method and, for
                            // ties, on listFiles order.
                            for (OCacheEntry entry : moduleEntryList) {
                                if (newVersionEntry == null) {
                                    newVersionEntry = entry;
                                } else {
                                    if (VersionTool.compare(entry.version, newVersionEntry.version)) {
                                        newVersionEntry = entry;
                                    }
                                }
                            }

                            OCacheEntry availableOldVersionEntry = null;
                            // No fallback is searched when the newest entry is available or marked
                            // FORCE_UPDATE. Otherwise the best available other entry is kept, so
                            // the module still has something to serve.
                            if (newVersionEntry == null || newVersionEntry.isRequiredNew == OCacheConfig.FORCE_UPDATE || newVersionEntry.available()) {
                                // nothing
                            } else {
                                Iterator<OCacheEntry> iterator = moduleEntryList.iterator();
                                while (iterator.hasNext()) {
                                    OCacheEntry next = iterator.next();
                                    if (next == newVersionEntry) {
                                        continue;
                                    }

                                    if (!next.available()) {
                                        continue;
                                    }

                                    if (availableOldVersionEntry == null) {
                                        availableOldVersionEntry = next;
                                    } else {
                                        if (VersionTool.compare(next.version, availableOldVersionEntry.version)) {
                                            availableOldVersionEntry = next;
                                        }
                                    }
                                }
                            }

                            // Every entry other than the two kept is destroyed on disk, so at most
                            // two versions survive per module.
                            Iterator<OCacheEntry> iterator = moduleEntryList.iterator();
                            while (iterator.hasNext()) {
                                OCacheEntry next = iterator.next();
                                if (next != newVersionEntry && next != availableOldVersionEntry) {
                                    next.onDestroy(moduleFolder);
                                }
                            }

                            // Rebuilding the list puts the newest first and the fallback second.
                            // getAvailableEntry and findByUrl return the first available entry,
                            // and getVersions reads only index 0.
                            moduleEntryList.clear();
                            if (newVersionEntry != null) {
                                moduleEntryList.add(newVersionEntry);
                            }

                            if(availableOldVersionEntry != null){
                                moduleEntryList.add(availableOldVersionEntry);
                            }
                        }

                        // finally, keep one new and one old, real
                        cachedEntries.put(moduleEntryList.get(0).name, moduleEntryList);
                    }
                }
            }
        }

        OCache.getDefault().reset();
    }

    /**
     * Returns a new list so callers can iterate without the lock. It returns null, not an empty
     * list, for an empty name or for a missing or empty module.
     */
    public synchronized List<OCacheEntry> getEntries(String moduleName) {
        List<OCacheEntry> result = null;
        if (TextUtils.isEmpty(moduleName)) {
            return result;
        }

        if (cachedEntries.containsKey(moduleName)
                && cachedEntries.get(moduleName) != null
                && !cachedEntries.get(moduleName).isEmpty()) {
            result = new ArrayList<>(cachedEntries.get(moduleName));
        }
        return result;
    }

    public synchronized OCacheEntry getAvailableEntry(String moduleName) {
        OCacheEntry result = null;
        if (TextUtils.isEmpty(moduleName)) {
            return result;
        }

        if (cachedEntries.containsKey(moduleName)
                && cachedEntries.get(moduleName) != null
                && !cachedEntries.get(moduleName).isEmpty()) {
            // The order matters here: the newest entry is tried before the fallback that
            // loadFromDisk left behind it.
            Iterator<OCacheEntry> iterator = cachedEntries.get(moduleName).iterator();
            while (iterator.hasNext()) {
                OCacheEntry next = iterator.next();
                if (next.available()) {
                    result = next;
                    break;
                }
            }
        }
        return result;
    }

    public synchronized OCacheEntry findByUrl(String url) {
        OCacheEntry result = null;
        if (TextUtils.isEmpty(url)) {
            return result;
        }
        String httpUrl="";
        String httpsUrl="";
        if(url.startsWith("http://")){
            httpsUrl="https://"+url.substring(7);
        }else if(url.startsWith("https://")){
            httpUrl="http://"+url.substring(8);
        }

        Iterator<Map.Entry<String, List<OCacheEntry>>> iterator = cachedEntries.entrySet().iterator();
        List<OCacheEntry> cacheEntries = null;
        while (iterator.hasNext()) {
            Map.Entry<String, List<OCacheEntry>> next = iterator.next();
            List<OCacheEntry> value = next.getValue();
            if (value == null || value.isEmpty()) {
                continue;
            }
            // Only the first entry of each module is checked for urlPrefix. The first matching
            // module in HashMap order wins, so overlapping prefixes have no fixed winner.
            OCacheEntry cacheEntry = value.get(0);
            if (cacheEntry == null) {
                continue;
            }

            if (cacheEntry.urlPrefix == null) {
                continue;
            }

            if (url.startsWith(cacheEntry.urlPrefix)
                    ||httpUrl.startsWith(cacheEntry.urlPrefix)
                    ||httpsUrl.startsWith(cacheEntry.urlPrefix)) {
                cacheEntries = value;
                break;
            }
        }

        if (cacheEntries != null && !cacheEntries.isEmpty()) {
            Iterator<OCacheEntry> entryIterator = cacheEntries.iterator();
            while (entryIterator.hasNext()) {
                OCacheEntry next = entryIterator.next();
                if (next.available()) {
                    result = next;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Empties only the index; nothing on disk is deleted.
     */
    public synchronized void clear() {
        cachedEntries.clear();
    }

    public synchronized List<OCacheEntry> getAllEntries() {
        List<OCacheEntry> result = new ArrayList<>();
        Iterator<Map.Entry<String, List<OCacheEntry>>> iterator = cachedEntries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<OCacheEntry>> next = iterator.next();
            // The returned list is new, but it holds the same entry objects as the index.
            result.addAll(next.getValue());
        }
        return result;
    }

    public synchronized List<OCacheEntry> onNewConfig(OCacheConfig config) {
        List<OCacheEntry> results = new ArrayList<>();

        // 1. hit some existed package, and add to cache entries
        List<OCacheConfig.Package> hitPackages = new ArrayList<>(config.items.size());
        // A config item matches a cached module only when its name equals the map key exactly,
        // without the :: rewrite used for folders.
        Iterator<Map.Entry<String, List<OCacheEntry>>> iterator = cachedEntries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<OCacheEntry>> next = iterator.next();
            String key = next.getKey();
            List<OCacheEntry> value = next.getValue();
            OCacheConfig.Package hitPackage = null;
            for (OCacheConfig.Package configItem : config.items) {
                if (TextUtils.equals(configItem.name, key)) {
                    hitPackage = configItem;
                    break;
                }
            }

            if (hitPackage != null) {
                hitPackages.add(hitPackage);
                // For a hit, hitPackage may remove older entries from value or append a new one
                // before the loop below runs over it.
                OCacheEntry result = hitPackage(value, hitPackage);
                if (result != null) {
                    results.add(result);
                }

                // A module listed again in the config is revived. Its expiry flag and timestamp
                // are cleared and written back to disk, so loadFromDisk stops counting down its 7
                // days.
                for (OCacheEntry entry : value) {
                    if (entry.expired) {
                        entry.expired = false;
                        entry.expiredTimeStamp = 0;
                        entry.saveMetaData(new File(CacheFilePaths.createModuleFolderName(OCache.getDefault().rootFolder, entry.name)));
                    }
                }
            } else {
                // A module missing from the config is marked expired only once, so its first
                // timestamp is kept. loadFromDisk deletes it after 7 days unless a later config
                // lists it again.
                for (OCacheEntry entry : value) {
                    if(!entry.expired) {
                        entry.expired = true;
                        entry.expiredTimeStamp = System.currentTimeMillis();
                        entry.saveMetaData(new File(CacheFilePaths.createModuleFolderName(OCache.getDefault().rootFolder, entry.name)));
                    }
                }
            }
        }

        // 2. add non-hit packages
        if (hitPackages.size() < config.items.size()) {
            // Removing the hit items by equality leaves the config packages that have no cached
            // module yet; hitPackages holds the same objects as config.items.
            List<OCacheConfig.Package> packages = new LinkedList<>(config.items);
            for (OCacheConfig.Package item : hitPackages) {
                packages.remove(item);
            }

            for (OCacheConfig.Package item : packages) {
                try {
                    File moduleFolder = new File(CacheFilePaths.createModuleFolderName(OCache.getDefault().rootFolder, item.name));
                    if (!moduleFolder.exists()) {
                        // If a folder cannot be created, all results so far are dropped, including
                        // hits from step 1, and the remaining packages are skipped, so the caller
                        // gets an empty list. Entries already put into the index stay there.
                        if (!moduleFolder.mkdir()) {
                            ALog.e("OCacheManager", "can not create folder for " + moduleFolder.getPath());
                            results.clear();
                            break;
                        }
                    }
                    OCacheEntry newEntry = new OCacheEntry(item);
                    newEntry.saveMetaData(moduleFolder);

                    // add cached entries
                    List<OCacheEntry> entries = new LinkedList<>();
                    entries.add(newEntry);
                    // A new module starts with a single entry built from its config item.
                    cachedEntries.put(item.name, entries);

                    results.add(newEntry);
                } catch (Exception e) {
                    // An exception for one package is only printed, and the loop continues with
                    // the next package.
                    e.printStackTrace();
                }
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("onNewConfig:[");
        for (OCacheEntry entry : results) {
            builder.append(JSON.toJSONString(entry)).append(",");
        }
        builder.append("]");
        ALog.d("OCacheManager", builder.toString());
        return results;
    }

    /**
     * @return not null means need to download, or not
     */
    private OCacheEntry hitPackage(List<OCacheEntry> moduleEntries, OCacheConfig.Package hitPackage) {
        OCacheEntry matchEntry = null;
        boolean sameVersionCached = false;
        List<OCacheEntry> olderUnavailableEntries = new ArrayList<>(1);
        // An entry with the same version is returned only when it is unavailable, so an available
        // copy yields null. Other versions are collected for removal only when the config is
        // FORCE_UPDATE and VersionTool.compare(config version, item version) returns true. For
        // example, with 1.0 cached and available and config 1.1 forced, 1.0 is destroyed and a new
        // 1.1 entry is saved, added and returned.
        for (OCacheEntry item : moduleEntries) {
            if (TextUtils.equals(item.version, hitPackage.version)) {
                if (!item.available()) {
                    matchEntry = item;
                }
                sameVersionCached = true;
            } else if (VersionTool.compare(hitPackage.version, item.version)
                        && hitPackage.isRequiredNew == OCacheConfig.FORCE_UPDATE) {
                // find older version, necessarily delete
                olderUnavailableEntries.add(item);
            }
        }

        File moduleFolder = new File(CacheFilePaths.createModuleFolderName(OCache.getDefault().rootFolder, hitPackage.name));
        // first delete all olderUnavailableEntries
        if (!olderUnavailableEntries.isEmpty()) {
            for (OCacheEntry item : olderUnavailableEntries) {
                item.onDestroy(moduleFolder);
                // moduleEntries is the list held in the index, so removing from it updates the
                // index directly.
                moduleEntries.remove(item);
            }
        }

        // matchEntry is newer version and need to download
        if (!sameVersionCached) {
            // When no entry of the config version is cached, a fresh one is saved to the module
            // folder and appended after the existing entries.
            matchEntry = new OCacheEntry(hitPackage);
            matchEntry.saveMetaData(moduleFolder);
            moduleEntries.add(matchEntry);
        }

        ALog.d("OCacheManager", "onHitPackage:" + (matchEntry == null ? "null" : JSON.toJSONString(olderUnavailableEntries)));
        return matchEntry;
    }

    public synchronized void bindFolderEntities(Map<OCacheEntry, OCacheEntry.OCacheFolderEntity> folderEntityMap) {
        Iterator<Map.Entry<OCacheEntry, OCacheEntry.OCacheFolderEntity>> iterator = folderEntityMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<OCacheEntry, OCacheEntry.OCacheFolderEntity> next = iterator.next();
            OCacheEntry key = next.getKey();
            OCacheEntry.OCacheFolderEntity value = next.getValue();
            // The lookup uses the entry's name as key, which matches how the index is filled.
            List<OCacheEntry> entries = cachedEntries.get(key.name);
            if (entries != null && !entries.isEmpty()) {
                if (entries.contains(key)) {
                    // Binding keeps only the bound entry in the index and drops any fallback from
                    // the list, though not from disk.
                    if (entries.size() > 1) {
                        entries.clear();
                        entries.add(key);
                    }
                    key.folderEntity = value;
                    continue;
                }
            }
            // Reached when the entry's module is unknown or no longer lists that entry.
            // Non-debuggable builds only log the error and go on.
            ALog.e("OCacheManager", "Oh, My God, there is something wrong");
            if (AOfflinePackageConfig.debuggable) {
                throw new RuntimeException("Oh, My God, there is something wrong");
            }
        }
    }

    public synchronized SparseArray<String> getVersions() {
        SparseArray<String> result = new SparseArray<>();
        Iterator<Map.Entry<String, List<OCacheEntry>>> iterator = cachedEntries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<OCacheEntry>> next = iterator.next();
            List<OCacheEntry> value = next.getValue();
            // Only index 0 is reported, so a module whose newest entry is unavailable is left out
            // even when its fallback is available. If two modules share an id, the one iterated
            // later wins.
            if (!value.isEmpty() && value.get(0).available()) {
                OCacheEntry entry = value.get(0);
                result.put(entry.id, entry.version);
            }
        }
        return result;
    }
}
