/*
 * Runs an offline package update as a chain of messages on one background HandlerThread. A JSON
 * config is parsed and applied to the default OCache, which returns the entries to update. Their
 * zips are copied from assets or downloaded, checked by MD5, unzipped into version folders and
 * handed back to OCache. Each stage posts the next message, and every path ends in
 * MSG_UPDATE_OVER, which sets the state back to Ready. A config that arrives during a run is held
 * and replayed at OVER, and a run that ends with a non-success Result re-posts its config after a
 * delay.
 */
package com.aliyun.alink.offlinepackage;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.acache.ocache.OCache;
import com.aliyun.alink.business.acache.ocache.OCacheConfig;
import com.aliyun.alink.business.acache.ocache.OCacheEntry;
import com.aliyun.alink.business.acache.ocache.OCacheEntry.OCacheFolderEntity;
import com.aliyun.alink.business.acache.ocache.OCacheEntry.OCacheZipEntity;
import com.aliyun.alink.business.acache.ocache.Result;
import com.aliyun.alink.business.acache.ocache.utils.FileTool;
import com.aliyun.alink.business.acache.ocache.utils.MD5Tool;
import com.aliyun.alink.business.acache.ocache.utils.UnzipTool;
import com.aliyun.alink.business.ut.ATrack;
import com.aliyun.alink.utils.ALog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OfflinePackageUpdater {

    private static final String TAG = "OCacheUpdater";

    private UpdateHandler updateHandler;
    private Context context;
    private HandlerThread downloadThread;

    public OfflinePackageUpdater(Context context) {
        this.context = context;
        // getLooper waits until the started thread has its looper, so the thread must be started
        // before the handler is built on it.
        downloadThread = new HandlerThread("OCache_Download");
        downloadThread.start();
        updateHandler = new UpdateHandler(downloadThread.getLooper());
    }

    /**
     * Returns at once; the config is handled later on the download thread, in order with the other
     * queued messages.
     */
    public void enqueueConfig(String conf) {
        updateHandler.obtainMessage(UpdateHandler.MSG_UPDATE_CONF, conf).sendToTarget();
    }

    /**
     * Gives the current stage name: Ready, Work or Wait.
     */
    public String getState() {
        return updateHandler.state.toString();
    }

    /**
     * Holds the update state and runs one stage per message; stages go CONF, APPLY_CONF, DOWNLOAD,
     * UNZIP, COMPILE and always end at OVER.
     */
    class UpdateHandler extends Handler {

        static final int MSG_UPDATE_CONF = 0x00001000;
        static final int MSG_UPDATE_APPLY_CONF = 0x00001001;
        static final int MSG_UPDATE_DOWNLOAD = 0x00001002;
        static final int MSG_UPDATE_UNZIP = 0x00001004;
        static final int MSG_UPDATE_COMPILE = 0x00001005;
        static final int MSG_UPDATE_OVER = 0x00001006;

        /**
         * Ready means idle, Work means a run is going, and Wait means a run is going and
         * pendingConf holds a config to replay.
         */
        private UpdateState state = UpdateState.Ready;
        /**
         * Only the latest config received during a run is kept; earlier ones are overwritten.
         */
        private String pendingConf;
        /**
         * The config of the current run, set only when it has items, so that a failed run can be
         * retried with the same text.
         */
        private String retryConf;

        public UpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ALog.d(TAG, "handleMessage:" + Integer.toHexString(msg.what));
            switch (msg.what) {
                case MSG_UPDATE_CONF:
                    // A config that fails to parse is dropped and the state stays Ready.
                    if (UpdateState.Ready == state) {
                        String conf = (String) msg.obj;
                        OCacheConfig config;
                        try {
                            config = JSON.parseObject(conf, OCacheConfig.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                        // Work is set before the next stage is posted, so a config that arrives
                        // meanwhile is stored as pending instead of starting a second run.
                        state = UpdateState.Work;
                        // An empty config ends the run at once with a bare OVER, so there is no
                        // retry and no tracking event.
                        if (config == null || config.items == null || config.items.isEmpty()) {
                            obtainMessage(MSG_UPDATE_OVER).sendToTarget();
                        } else {
                            obtainMessage(MSG_UPDATE_APPLY_CONF, config).sendToTarget();
                            retryConf = conf;
                        }
                    } else {
                        // Example: while config A runs, B and then C arrive; the state becomes
                        // Wait and pendingConf ends as C, so B is never applied and C is replayed
                        // at OVER.
                        state = UpdateState.Wait;
                        pendingConf = (String) msg.obj;
                    }
                    break;
                case MSG_UPDATE_APPLY_CONF:
                    try {
                        // If applyConfig throws, a bare OVER still ends the run, so the state
                        // returns to Ready and a pending config is replayed.
                        List<OCacheEntry> list = OCache.getDefault().applyConfig((OCacheConfig) msg.obj);
                        // applyConfig returns the entries that need new files; an empty list means
                        // nothing to fetch.
                        if (list == null || list.isEmpty()) {
                            obtainMessage(MSG_UPDATE_OVER).sendToTarget();
                        } else {
                            obtainMessage(MSG_UPDATE_DOWNLOAD, list).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        obtainMessage(MSG_UPDATE_OVER).sendToTarget();
                    }
                    break;
                case MSG_UPDATE_DOWNLOAD: {
                    // After this begin event, every branch shown reaches OVER with a Result, which
                    // is where the matching end event is committed.
                    ATrack.commitEventBegin("offlinePackage_update", new Properties());
                    List<OCacheEntry> list = (List<OCacheEntry>) msg.obj;
                    // On success the same list goes on to UNZIP, and its entries now hold their
                    // zip files; on failure the entry versions are attached for tracking.
                    Result<Boolean> result = downloadAll(list);
                    if (result.result) {
                        obtainMessage(MSG_UPDATE_UNZIP, list).sendToTarget();
                    } else {
                        result.zips = buildVersionsJson(list);
                        obtainMessage(MSG_UPDATE_OVER, result).sendToTarget();
                    }
                    break;
                }
                case MSG_UPDATE_UNZIP: {
                    List<OCacheEntry> list = (List<OCacheEntry>) msg.obj;
                    if (list == null || list.isEmpty()) {
                        Result<Boolean> result = new Result<>();
                        result.code = "failed";
                        result.message = "unzip:no zips";
                        obtainMessage(MSG_UPDATE_OVER, result).sendToTarget();
                        break;
                    }
                    Result<Map<OCacheEntry, OCacheFolderEntity>> result = unzipAll(list);
                    // unzipAll returns a null map when any entry fails, and OVER then carries its
                    // failed Result.
                    if (result.result == null || result.result.isEmpty()) {
                        obtainMessage(MSG_UPDATE_OVER, result).sendToTarget();
                    } else {
                        obtainMessage(MSG_UPDATE_COMPILE, result.result).sendToTarget();
                    }
                    break;
                }
                case MSG_UPDATE_COMPILE: {
                    Map<OCacheEntry, OCacheFolderEntity> entityMap = (Map<OCacheEntry, OCacheFolderEntity>) msg.obj;
                    try {
                        // On an exception the run is reported as failed with the message;
                        // otherwise it is reported as success. Both carry the versions of the
                        // entries that were applied.
                        OCache.getDefault().applyEntities(entityMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Result<Boolean> result = new Result<>();
                        result.code = "failed";
                        result.message = "update:exception:" + e.getMessage();
                        result.zips = buildVersionsJson(new ArrayList<OCacheEntry>(entityMap.keySet()));
                        obtainMessage(MSG_UPDATE_OVER, result).sendToTarget();
                        break;
                    }
                    Result<Boolean> result = new Result<>();
                    result.code = "success";
                    result.zips = buildVersionsJson(new ArrayList<OCacheEntry>(entityMap.keySet()));
                    obtainMessage(MSG_UPDATE_OVER, result).sendToTarget();
                    break;
                }
                case MSG_UPDATE_OVER:
                    // The replayed config is only queued here; it is handled after this message
                    // returns, when the state is already Ready, so it starts a fresh run.
                    if (UpdateState.Wait == state) {
                        obtainMessage(MSG_UPDATE_CONF, pendingConf).sendToTarget();
                    }
                    state = UpdateState.Ready;

                    // Only Result objects schedule a retry and a tracking event; a bare OVER from
                    // an empty config, an empty apply result or a failed apply does neither.
                    if (msg.obj instanceof Result) {
                        Result result = (Result) msg.obj;
                        // The retry waits 600,000 ms and goes through CONF, so if another run is
                        // active by then it is held as pending and can replace a pending config.
                        if (!"success".equalsIgnoreCase(result.code)) {
                            // retry the last config after ten minutes
                            sendMessageDelayed(obtainMessage(MSG_UPDATE_CONF, retryConf), 10 * 60 * 1000);
                        }
                        // The retry message already holds the config string, so the field is
                        // cleared for the next run.
                        retryConf = null;

                        // The end event carries the result code, the error message if present, and
                        // the id-to-version JSON if present.
                        Properties properties = new Properties();
                        properties.setProperty("result", result.code);
                        if (result.message != null) {
                            properties.setProperty("errMsg", result.message);
                        }
                        if (result.zips != null) {
                            properties.setProperty("updateList", result.zips);
                        }
                        ATrack.commitEventEnd("offlinePackage_update", properties);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps each entry's id, as a string, to its version. For example, ids 3 and 7 with versions
     * 1.2 and 2.0 give {"3":"1.2","7":"2.0"}. A repeated id keeps the last version, and the key
     * order follows HashMap iteration.
     */
    private String buildVersionsJson(List<OCacheEntry> list) {
        Map<String, String> versions = new HashMap<>(list.size());
        for (OCacheEntry entry : list) {
            versions.put(String.valueOf(entry.id), entry.version);
        }
        return JSON.toJSONString(versions);
    }

    /**
     * All or nothing: it stops at the first entry whose zip is missing or fails to unzip, deletes
     * the folders unzipped so far and returns a null map with a failed code. Only when every entry
     * succeeds are the entries marked ready and their zips removed.
     */
    private Result<Map<OCacheEntry, OCacheFolderEntity>> unzipAll(List<OCacheEntry> list) {
        Map<OCacheEntry, OCacheFolderEntity> map = new HashMap<>();
        boolean err = false;
        UnzipTool unzipTool = new UnzipTool();
        for (OCacheEntry entry : list) {

            if (entry.zipEntity == null || entry.zipEntity.get() == null) {
                err = true;
                break;
            }

            // The target folder is derived from the OCache root, the entry name and the version,
            // so each version unzips into its own folder.
            File targetFolder = new File(CacheFilePaths.createVersionFolderName(
                    OCache.getDefault().rootFolder, entry.name, entry.version));

            if (!unzipTool.unzip(entry.zipEntity.get(), targetFolder)) {
                err = true;
                break;
            }

            OCacheFolderEntity entity = new OCacheFolderEntity(targetFolder);
            map.put(entry, entity);
        }

        if (err) {
            for (Map.Entry<OCacheEntry, OCacheFolderEntity> entity : map.entrySet()) {
                entity.getValue().delete();
            }
            map = null;
        } else {
            // This runs only after every unzip succeeded, so map.get(entry) is present for each
            // entry. The metadata goes in the parent of the version folder.
            for (OCacheEntry entry : list) {
                entry.ready = true;
                entry.saveMetaData(map.get(entry).get().getParentFile());
                entry.zipEntity.delete();
                entry.zipEntity = null;
            }
        }

        Result<Map<OCacheEntry, OCacheFolderEntity>> result = new Result<>();
        result.result = map;
        if (err) {
            result.code = "failed";
            result.message = "unzip:failed";
            result.zips = buildVersionsJson(list);
        }
        return result;
    }

    /**
     * Entries whose existing zip already matches its MD5 are skipped. A failure does not stop the
     * loop, so the other entries are still fetched, and errMsg keeps only the last failure. For
     * example, if the second entry fails to download and the third fails its MD5 check, the
     * message is "download:md5 verify failed".
     */
    private Result<Boolean> downloadAll(List<OCacheEntry> infoList) {
        boolean success = true;
        String errMsg = null;
        for (OCacheEntry entry : infoList) {
            if (isZipValid(entry)) {
                continue;
            }

            if (!downloadZip(entry)) {
                success = false;
                errMsg = "download:download failed";
            } else {
                if (!verifyZipMd5(entry)) {
                    success = false;
                    errMsg = "download:md5 verify failed";
                }
            }
        }

        Result<Boolean> result = new Result<>();
        result.result = success;
        if (!success) {
            result.code = "failed";
            result.message = errMsg;
        }

        return result;
    }

    private boolean isZipValid(OCacheEntry entry) {
        boolean valid = entry.zipEntity != null;
        // The && stops before get() is called when there is no zip entity.
        valid = valid && new MD5Tool().valid(entry.zipEntity.get(), entry.md5);
        return valid;
    }

    /**
     * A zip path starting with "assets/" is copied from the app's assets; any other path is
     * fetched as a URL. The entry gets a new zip entity only on success.
     */
    private boolean downloadZip(OCacheEntry entry) {
        File targetFile = new File(CacheFilePaths.createZipFileName(OCache.getDefault().rootFolder, entry.name, entry.version));
        boolean success = false;
        if (entry.zip.startsWith("assets/")) {
            success = copyAssetToFile(context, entry.zip, targetFile);
        } else {
            ZipDownloader downloader = new ZipDownloader(entry.zip, targetFile);
            success = downloader.download();
        }
        if (success) {
            entry.zipEntity = new OCacheZipEntity(targetFile);
        }
        return success;
    }

    private boolean copyAssetToFile(Context context, String zip, File targetFile) {
        boolean success = false;
        // For example, "assets/pkg/a.zip" opens the asset "pkg/a.zip".
        String assetName = zip.substring("assets/".length());
        try (BufferedInputStream inputStream = new BufferedInputStream(context.getAssets().open(assetName));
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(targetFile))) {
            // Copies in 1024-byte chunks until read returns -1. Closing the streams flushes the
            // output, and success is set only when the whole copy finishes without an IOException.
            byte[] bytes = new byte[1024];
            int bytesRead = inputStream.read(bytes);
            while (bytesRead != -1) {
                outputStream.write(bytes, 0, bytesRead);
                bytesRead = inputStream.read(bytes);
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 校验zip包md5
     *
     * @param entry OCacheEntry
     * @return true:校验通过
     */
    private boolean verifyZipMd5(OCacheEntry entry) {
        boolean valid = false;

        if (entry.zipEntity != null) {
            // A missing file clears the entity and returns false. A mismatched file is deleted and
            // cleared, so the next run downloads it again instead of reusing it.
            if (entry.zipEntity.get() == null || !entry.zipEntity.get().exists()) {
                entry.zipEntity = null;
            } else {
                valid = new MD5Tool().valid(entry.zipEntity.get(), entry.md5);
                if (!valid) {
                    ALog.e(TAG, "md5 verify failed: " + entry.name + "@" + entry.version);
                    new FileTool().delete(entry.zipEntity.get());
                    entry.zipEntity = null;
                }
            }
        }

        return valid;
    }

    /**
     * Fetches one URL into one target file.
     */
    static class ZipDownloader {
        private String url;
        private File target;

        ZipDownloader(String url, File target) {
            this.url = url;
            this.target = target;
        }

        boolean download() {
            // An empty URL, a null target or a target that is a directory fails before any
            // connection is made.
            if (TextUtils.isEmpty(url) || target == null || target.isDirectory()) {
                return false;
            }
            try {
                // Any exception from creating the file, parsing the URL, connecting or reading is
                // logged and turned into false.
                if (!target.exists()) {
                    target.createNewFile();
                }
                downloadToFile();
                return true;
            } catch (Exception e) {
                ALog.e(TAG, "download zip failed," + "@url=" + url);
                e.printStackTrace();
            }
            return false;
        }

        File downloadToFile() throws IOException {
            URL url = new URL(this.url);
            URLConnection connection = url.openConnection();
            // Connecting may take up to 15 s, and each read may wait up to 5 s for data.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(5000);
            connection.connect();
            try (BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                 BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(target))) {
                byte[] bytes = new byte[1024];
                int bytesRead = inputStream.read(bytes);
                while (bytesRead != -1) {
                    outputStream.write(bytes, 0, bytesRead);
                    bytesRead = inputStream.read(bytes);
                }
            }
            return target;
        }

    }

    enum UpdateState {
        Ready,
        Work,
        Wait
    }
}
