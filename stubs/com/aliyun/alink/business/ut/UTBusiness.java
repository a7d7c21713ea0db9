// Stand-in for the alink analytics (user track) SDK: logs each event and keeps it for tests.
package com.aliyun.alink.business.ut;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UTBusiness {

    private static final String TAG = "UTBusiness";

    public static final class Event {
        public final String eventId;
        public final String arg1;
        public final String arg2;
        public final String args;

        Event(String eventId, String arg1, String arg2, String args) {
            this.eventId = eventId;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.args = args;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();

    public static void sendUTEvent(String eventId, String arg1, String arg2, String args) {
        Log.i(TAG, "event " + eventId + " arg1=" + arg1 + " arg2=" + arg2 + " args=" + args);
        synchronized (events) {
            events.add(new Event(eventId, arg1, arg2, args));
        }
    }

    /**
     * Host side (test reader): the events sent so far, oldest first.
     */
    public static List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<Event>(events);
        }
    }

    /**
     * Host side: forgets the events sent so far.
     */
    public static void clearEvents() {
        synchronized (events) {
            events.clear();
        }
    }
}
