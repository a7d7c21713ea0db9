/*
 * Builds, before each test, a React instance from an empty temporary bundle with ALinkCorePackage,
 * and keeps its manager, its catalyst and its BoneBridge native module. Tests then drive the
 * bridge through send and call, which turn a JSON argument string into a writable array and record
 * every callback invocation. events reads the catalyst's recorded JS calls to BoneEvent. The field
 * seen carries the position between successive events calls, so each look reports only what
 * arrived since the previous one. The manager is destroyed after each test.
 */
package com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.aliyun.alink.alirn.rnpackage.alinkcore.ALinkCorePackage;
import com.aliyun.alink.sdk.alirn.ReactJsonConverter;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.cxxbridge.CatalystInstanceImpl;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * RCTBoneBridge as JS reaches it, in an instance built with ALinkCorePackage as
 * ReactInstanceWrapper.Builder does; the plugins are those the app's start registers.
 */
public abstract class BoneBridgeHarness {

    protected ReactInstanceManager manager;
    protected CatalystInstanceImpl catalyst;
    protected BoneBridge bridge;
    int seen;

    @Before
    public void startBridge() throws Exception {
        // The bundle file is empty; it only has to exist so the builder has a path, and
        // deleteOnExit removes it when the JVM ends.
        File bundle = File.createTempFile("bundle", ".js");
        bundle.deleteOnExit();
        manager = ReactInstanceManager.builder().setApplication(RuntimeEnvironment.getApplication())
                .setJSBundleFile(bundle.getPath()).addPackage(new ALinkCorePackage()).build();
        manager.createReactContextInBackground();
        // The context is read right after the build call, so the harness relies on it being set by
        // the time createReactContextInBackground returns here.
        ReactContext context = manager.getCurrentReactContext();
        catalyst = (CatalystInstanceImpl) context.getCatalystInstance();
        bridge = context.getNativeModule(BoneBridge.class);
    }

    @After
    public void stopBridge() {
        manager.destroy();
    }

    /** JS's RCTBoneBridge.call; the callback's invocations so far. */
    protected List<Object[]> send(String module, String method, String args) throws Exception {
        // The list is returned live, so an answer that comes later still lands in it; call checks
        // it only after running the looper.
        final List<Object[]> answers = new ArrayList<>();
        // org.json accepts single-quoted strings, which lets the tests write arguments as
        // "['e',null]".
        bridge.call(module, method, ReactJsonConverter.toWritableArray(new JSONArray(args)), new Callback() {
            @Override
            public void invoke(Object... a) {
                answers.add(a);
            }
        });
        return answers;
    }

    /** send, then "ok {result}", "err code message", or null when not answered. */
    protected String call(String module, String method, String args) throws Exception {
        List<Object[]> answers = send(module, method, args);
        // Runs pending main-looper tasks, so answers posted there arrive before they are counted.
        shadowOf(getMainLooper()).idle();
        // A callback invoked more than once fails the test.
        assertTrue(answers.size() <= 1);
        if (answers.isEmpty()) {
            return null;
        }
        Object[] a = answers.get(0);
        // A null first argument means success, with the result map in the second. Otherwise the
        // first is an error map, which gives, e.g., "err 4201 INVOKE_UNKNOW".
        if (a[0] == null) {
            return "ok " + ReactJsonConverter.toJsonObject((ReadableMap) a[1]);
        }
        ReadableMap error = (ReadableMap) a[0];
        return "err " + error.getString("code") + " " + error.getString("message");
    }

    /** The events JS got since the last look, through its registered entry: "name {payload}". */
    protected List<String> events() throws Exception {
        shadowOf(getMainLooper()).idle();
        List<CatalystInstanceImpl.JSCall> calls = catalyst.getJSCalls();
        List<String> events = new ArrayList<>();
        // Only calls from index seen onward are read. For example, with three calls recorded and
        // seen at 1, indexes 1 and 2 are read and seen becomes 3.
        for (CatalystInstanceImpl.JSCall c : calls.subList(seen, calls.size())) {
            if (c.module.equals("BoneEvent")) {
                // Every BoneEvent call must be emit, with the event name as argument 0 and the
                // payload map as argument 1.
                assertEquals("emit", c.method);
                events.add(c.args.getString(0) + " " + ReactJsonConverter.toJsonObject(c.args.getMap(1)));
            }
        }
        seen = calls.size();
        return events;
    }
}
