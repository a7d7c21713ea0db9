/*
 * Collects per-load diagnostics in three maps (event timestamps, info strings and extra strings)
 * that ErrorReporter serializes into events. Two process-wide instances, one for preload and one
 * for runtime, are created on first request. Every getter returns a new HashMap copy, so a caller
 * changing the result does not touch the stored data.
 */
package com.aliyun.alink.sdk.alirn;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoadTracker {

    /**
     * Kept for the process lifetime; clear() empties an instance without replacing it.
     */
    static LoadTracker preloadStats, runtimeStats;

    public static LoadTracker getPreloadStats() {
        if (preloadStats == null) {
            preloadStats = new LoadTracker();
        }
        return preloadStats;
    }

    public static LoadTracker getRuntimeStats() {
        if (runtimeStats == null) {
            runtimeStats = new LoadTracker();
        }
        return runtimeStats;
    }

    private ConcurrentHashMap<String, Long> timestamps;
    private Map<String, String> infos;
    private Map<String, String> extras;

    public LoadTracker() {
        timestamps = new ConcurrentHashMap<>(10);
        infos = new HashMap<>(10);
        extras = new HashMap<>(10);
    }

    public void clear() {
        timestamps.clear();
        infos.clear();
        extras.clear();
    }

    public void recordTimestamp(String event) {
        // Recording the same event name again overwrites the earlier time, so only the latest one
        // is kept.
        timestamps.put(event, System.currentTimeMillis());
    }

    public Map<String, Long> getTimestamps() {
        // The copy is a snapshot: timestamps recorded later do not appear in a map already
        // returned.
        return new HashMap<>(timestamps);
    }

    public void putInfos(Map<String, String> infos) {
        // Entries are merged in, replacing values for keys already present; a null map throws
        // NullPointerException.
        this.infos.putAll(infos);
    }

    public Map<String, String> getInfos() {
        return new HashMap<>(infos);
    }

    public void putExtra(String key, String value) {
        this.extras.put(key, value);
    }

    public Map<String, String> getExtras() {
        return new HashMap<>(extras);
    }

}
