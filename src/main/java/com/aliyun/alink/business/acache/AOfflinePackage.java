/*
 * Provides offline-package lookups backed by OCache, with each lookup reported as a
 * "offlinePackage_hit" UT event. The static instance lazily builds one OfflinePackageImpl around
 * OCache.instance(context). Each lookup returns null or fails at once while
 * AOfflinePackageConfig.enable is false. Otherwise it queries OCache, sends the event with the
 * result code, h5Env, URL and any error message, and returns the result. Async lookups wrap the
 * caller's listener and OCache's ticket in adapters, so callers see only the IOfflinePackage
 * types. The instance-level methods forward straight to OCache.instance(null).
 */
package com.aliyun.alink.business.acache;

import android.content.Context;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.acache.ocache.OCache;
import com.aliyun.alink.business.acache.ocache.OCacheEntry;
import com.aliyun.alink.business.acache.ocache.Result;
import com.aliyun.alink.business.ut.UTBusiness;
import com.aliyun.alink.utils.ALog;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class AOfflinePackage {
    public static final String TAG = "AOfflinePackage";
    /**
     * Created on the first instance call; later calls return the same object and ignore their
     * context.
     */
    private static OfflinePackageImpl proxy;

    public static IOfflinePackage instance(Context context) {
        if (proxy == null) {
            proxy = new OfflinePackageImpl(OCache.instance(context));
        }
        return proxy;
    }

    /**
     * These are instance methods, unlike instance(), so callers need an AOfflinePackage object.
     * Each one passes null to OCache.instance instead of a context.
     */
    public void notifyUpdate(String appKey) {
        OCache.instance(null).notifyUpdate(appKey);
    }

    public String getUpdateStatus() {
        return OCache.instance(null).getUpdateStatus();
    }

    public List<OCacheEntry> snapshot() {
        return OCache.instance(null).snapshot();
    }

    public SparseArray<String> getDescription() {
        return OCache.instance(null).getDescription();
    }

    public void destroy() {
        OCache.instance(null).destroy();
    }

    /**
     * Turns an OCache result into listener calls: a null result means onFailed, otherwise
     * onSuccess gets the stream. The hit event is sent afterwards.
     */
    static class CacheListenerAdapter implements OCache.ICacheListener {
        IOfflinePackageListener listener;

        CacheListenerAdapter(IOfflinePackageListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(Result<InputStream> result) {
            if (result.result == null) {
                listener.onFailed();
            } else {
                listener.onSuccess(result.result);
            }

            Properties properties = new Properties();
            // Properties rejects null values, so result.code and h5Env must be non-null; url and
            // message are checked first.
            properties.setProperty("result", result.code);
            properties.setProperty("env", AOfflinePackageConfig.h5Env);
            if (result.url != null) {
                properties.setProperty("url", result.url);
            }
            if (result.message != null) {
                properties.setProperty("errMsg", result.message);
            }
            // The properties are sent as a JSON string built by fastjson.
            UTBusiness.sendUTEvent("offlinePackage_hit", null, null, JSON.toJSONString(properties));
        }
    }

    /**
     * Forwards only status changes; this adapter never calls the listener's onDownloadProgress.
     */
    static class CacheStatusListenerAdapter implements OCache.ICacheStatusListener {
        IOfflinePackageStatusListener statusListener;

        CacheStatusListenerAdapter(IOfflinePackageStatusListener statusListener) {
            this.statusListener = statusListener;
        }

        @Override
        public void onStatusChanged(int status, int code) {
            statusListener.onStatusChanged(status, code);
        }
    }

    /**
     * Returned when the package is disabled; both methods do nothing and return this, so calls
     * can be chained.
     */
    static class EmptyTicket implements IOfflinePackageTicket {
        private EmptyTicket() {
        }

        @Override
        public IOfflinePackageTicket setOnStatusListener(IOfflinePackageStatusListener onStatusListener) {
            return this;
        }

        @Override
        public IOfflinePackageTicket cancel() {
            return this;
        }
    }

    /**
     * Also accepts a null OCache ticket; then both methods do nothing and just return this.
     */
    static class CacheTicketWrapper implements IOfflinePackageTicket {
        OCache.ICacheTicket cacheTicket;

        CacheTicketWrapper(OCache.ICacheTicket cacheTicket) {
            this.cacheTicket = cacheTicket;
        }


        @Override
        public IOfflinePackageTicket cancel() {
            if (cacheTicket != null) {
                cacheTicket.cancel();
            }
            return this;
        }

        @Override
        public IOfflinePackageTicket setOnStatusListener(IOfflinePackageStatusListener onStatusListener) {
            if (cacheTicket != null) {
                // Each call wraps the listener in a new adapter.
                cacheTicket.setOnStatusListener(new CacheStatusListenerAdapter(onStatusListener));
            }
            return this;
        }
    }

    /**
     * Every lookup follows the same steps: check the enable flag, query the cache, send the hit
     * event, log, and return the result.
     */
    static class OfflinePackageImpl implements IOfflinePackage {
        OCache cache;

        OfflinePackageImpl(OCache cache) {
            this.cache = cache;
        }

        @Override
        public InputStream get(String url) {
            // When disabled, it returns null without querying the cache or sending an event.
            if (!AOfflinePackageConfig.enable) {
                return null;
            }
            Result<InputStream> result = cache.get(url);

            Properties properties = new Properties();
            properties.setProperty("result", result.code);
            properties.setProperty("env", AOfflinePackageConfig.h5Env);
            properties.setProperty("url", url);
            if (result.message != null) {
                properties.setProperty("errMsg", result.message);
            }
            UTBusiness.sendUTEvent("offlinePackage_hit", null, null, JSON.toJSONString(properties));

            // Logs, for example, "hit:true@<url>" when a stream was found.
            ALog.d(TAG, "hit:" + (result.result != null) + "@" + url);
            return result.result;
        }

        @Override
        public InputStream get(String key, String path) {
            if (!AOfflinePackageConfig.enable) {
                return null;
            }
            Result<InputStream> result = cache.get(key, path);

            Properties properties = new Properties();
            properties.setProperty("result", result.code);
            properties.setProperty("env", AOfflinePackageConfig.h5Env);
            // Key and path are joined with "/" for the event but with ":" in the log: key "app"
            // and path "index.html" give "app/index.html" and "app:index.html".
            properties.setProperty("url", key + "/" + path);
            if (result.message != null) {
                properties.setProperty("errMsg", result.message);
            }
            UTBusiness.sendUTEvent("offlinePackage_hit", null, null, JSON.toJSONString(properties));

            ALog.d(TAG, "hit:" + (result.result != null) + "@" + key + ":" + path);
            return result.result;
        }

        @Override
        public String getFilePath(String url) {
            if (!AOfflinePackageConfig.enable) {
                return null;
            }

            // Same as get(url), but the result is a file path instead of a stream.
            Result<String> result = cache.getFilePath(url);

            Properties properties = new Properties();
            properties.setProperty("result", result.code);
            properties.setProperty("env", AOfflinePackageConfig.h5Env);
            properties.setProperty("url", url);
            if (result.message != null) {
                properties.setProperty("errMsg", result.message);
            }
            UTBusiness.sendUTEvent("offlinePackage_hit", null, null, JSON.toJSONString(properties));

            ALog.d(TAG, "hit:" + (result.result != null) + "@" + url);
            return result.result;
        }

        @Override
        public String getFilePath(String key, String path) {
            if (!AOfflinePackageConfig.enable) {
                return null;
            }

            Result<String> result = cache.getFilePath(key, path);

            Properties properties = new Properties();
            properties.setProperty("result", result.code);
            properties.setProperty("env", AOfflinePackageConfig.h5Env);
            properties.setProperty("url", key + "/" + path);
            if (result.message != null) {
                properties.setProperty("errMsg", result.message);
            }
            UTBusiness.sendUTEvent("offlinePackage_hit", null, null, JSON.toJSONString(properties));

            ALog.d(TAG, "hit:" + (result.result != null) + "@" + key + ":" + path);
            return result.result;
        }

        @Override
        public IOfflinePackageTicket getAsync(String url, IOfflinePackageListener listener) {
            // When disabled, onFailed runs synchronously on the caller's thread before the
            // EmptyTicket is returned, and no hit event is sent.
            if (!AOfflinePackageConfig.enable) {
                listener.onFailed();
                return new EmptyTicket();
            }

            // Here the hit event is sent later by CacheListenerAdapter, when the result arrives.
            OCache.ICacheTicket cacheTicket = cache.getAsync(url, new CacheListenerAdapter(listener));
            return new CacheTicketWrapper(cacheTicket);
        }

        @Override
        public IOfflinePackageTicket getAsync(String key, String path, IOfflinePackageListener listener) {
            if (!AOfflinePackageConfig.enable) {
                listener.onFailed();
                return new EmptyTicket();
            }

            OCache.ICacheTicket cacheTicket = cache.getAsync(key, path, new CacheListenerAdapter(listener));
            return new CacheTicketWrapper(cacheTicket);
        }
    }
}
