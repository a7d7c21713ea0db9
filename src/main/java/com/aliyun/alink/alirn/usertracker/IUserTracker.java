package com.aliyun.alink.alirn.usertracker;

import java.util.Map;

/**
 * Receives the runtime's tracking events as key/value maps.
 */
public interface IUserTracker {
    /**
     * One call per event; keys and values are strings.
     */
    void send(Map<String, String> params);
}
