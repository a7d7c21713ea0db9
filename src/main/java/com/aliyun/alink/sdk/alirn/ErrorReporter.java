/*
 * Turns data held in LoadTracker objects into tracking events and hands them to the user tracker
 * from the global config. Each sender serializes the tracker's extras into ARG2 and a second map
 * into ARGS, leaves ARG3 empty, and goes through sendEvent into sendTrack, which builds the
 * six-key parameter map. If serialization throws, the event is still sent with whatever fields
 * were already filled in, so reporting never throws at the caller for that reason. When no tracker
 * is registered, the event is only logged at debug level.
 */
package com.aliyun.alink.sdk.alirn;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.alirn.usertracker.IUserTracker;
import com.aliyun.alink.alirn.usertracker.UserTrackerHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ErrorReporter {

    /**
     * Captured once at class initialization; a later replacement of the holder in RNGlobalConfig
     * is not seen here.
     */
    static UserTrackerHolder trackerHolder = RNGlobalConfig.getUserTrackerHolder();

    public static void sendPreloadPerformance() {
        sendPerformanceEvent("bone_preload_performance", LoadTracker.getPreloadStats());
    }

    public static void sendRuntimePerformance() {
        sendPerformanceEvent("bone_performance", LoadTracker.getRuntimeStats());
    }

    public static void sendDownloadFailed(LoadTracker tracker) {
        String trackerArgs = "";
        String trackerArgs3 = "";
        try {
            trackerArgs = new JSONObject(tracker.getExtras()).toString();
            trackerArgs3 = new JSONObject(tracker.getInfos()).toString();
        } catch (Exception e) {
            RnLog.logError("UserTrackerHelper", "exception happens in sendDownLoadFailed : ");
            e.printStackTrace();
        }
        sendEvent("bone_bundle_error", trackerArgs, "", trackerArgs3);
    }

    public static void sendRuntimeError(LoadTracker tracker) {
        String trackerArgs = "";
        String trackerArgs3 = "";
        try {
            trackerArgs = new JSONObject(tracker.getExtras()).toString();
            trackerArgs3 = new JSONObject(tracker.getInfos()).toString();
        } catch (Exception e) {
            RnLog.logError("UserTrackerHelper", "exception happens in sendRuntimeError : ");
            e.printStackTrace();
        }
        sendEvent("bone_error", trackerArgs, "", trackerArgs3);
    }

    public static void sendLowMemory(LoadTracker tracker) {
        Runtime runtime = Runtime.getRuntime();
        // maxMemory is the heap ceiling, while used memory is the currently allocated heap minus
        // its free part; both byte counts are narrowed to int below.
        long totalMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();

        String trackerArgs = "";
        String trackerArgs3 = "";
        try {
            trackerArgs = new JSONObject(tracker.getExtras()).toString();

            JSONObject lowMemoryArgs = new JSONObject();
            lowMemoryArgs.put("totalMemory", (int) (totalMemory));
            lowMemoryArgs.put("usedMemory", (int) (usedMemory));
            trackerArgs3 = lowMemoryArgs.toString();
        } catch (Exception e) {
            RnLog.logError("UserTrackerHelper", "exception happens in sendPerformance : ");
            e.printStackTrace();
        }
        sendEvent("bone_low_memory", trackerArgs, "", trackerArgs3);
    }

    /**
     * ARGS carries the map from event name to milliseconds built by recordTimestamp, instead of
     * the info map used by the error senders.
     */
    static void sendPerformanceEvent(String event, LoadTracker tracker) {
        String trackerArgs = "";
        String trackerArgs3 = "";
        try {
            trackerArgs = new JSONObject(tracker.getExtras()).toString();
            trackerArgs3 = new JSONObject(tracker.getTimestamps()).toString();
        } catch (Exception e) {
            RnLog.logError("UserTrackerHelper", "exception happens in sendPerformance : ");
            e.printStackTrace();
        }
        sendEvent(event, trackerArgs, "", trackerArgs3);
    }

    public static void sendEvent(String arg1, String arg2, String arg3, String args) {
        // Every event goes out on page "UT" with event id "19999"; only the ARG fields differ
        // between event kinds.
        sendTrack("UT", "19999", arg1, arg2, arg3, args);
    }

    public static void sendTrack(String page, String eventId, String arg1, String arg2, String arg3, String args) {
        Map<String, String> utParams = new HashMap<>();
        utParams.put("PAGE", page);
        utParams.put("EVENTID", eventId);
        utParams.put("ARG1", arg1);
        utParams.put("ARG2", arg2);
        utParams.put("ARG3", arg3);
        utParams.put("ARGS", args);
        // The tracker is looked up on each send, so one registered after this class loaded is
        // still used.
        IUserTracker tracker = trackerHolder.getUserTracker();
        if (tracker != null) {
            tracker.send(utParams);
        }
        // Logged whether or not a tracker was available to receive the event.
        RnLog.logDebug("UserTrackerHelper", "send():" + new JSONObject(utParams).toString());
    }

}
