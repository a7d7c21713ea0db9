// Stand-in for the alink analytics SDK's timed events: logs each begin/end and keeps it for tests.
package com.aliyun.alink.business.ut;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ATrack {

    private static final String TAG = "ATrack";

    public static final class Event {
        /** "begin" or "end". */
        public final String phase;
        public final String event;
        /** A copy of the properties at commit time. */
        public final Properties properties;

        Event(String phase, String event, Properties properties) {
            this.phase = phase;
            this.event = event;
            this.properties = properties;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();

    public static void commitEventBegin(String event, Properties properties) {
        commit("begin", event, properties);
    }

    public static void commitEventEnd(String event, Properties properties) {
        commit("end", event, properties);
    }

    private static void commit(String phase, String event, Properties properties) {
        Properties copy = new Properties();
        if (properties != null) {
            copy.putAll(properties);
        }
        Log.i(TAG, phase + " " + event + " " + copy);
        synchronized (events) {
            events.add(new Event(phase, event, copy));
        }
    }

    /**
     * Host side (test reader): the events committed so far, oldest first.
     */
    public static List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<Event>(events);
        }
    }

    /**
     * Host side: forgets the events committed so far.
     */
    public static void clearEvents() {
        synchronized (events) {
            events.clear();
        }
    }
}
