/*
 * Exercises PerformanceTrackerModule in instances from the app's pool. In the first test, JS's
 * onBoneWillRender is held back. A caller waiting for a pre-rendered instance is then served only
 * once the test plays that call. Load events sent earlier are held, and only the latest loadStart
 * and loadEnd are replayed to BoneBootStrap. The second test checks the synchronous fps, CPU,
 * memory and disk callbacks, and the two user-track events sent on render completion.
 */
package com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.performance;

import static android.os.Looper.getMainLooper;
import static com.aliyun.alink.alirn.preload.RnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;

import com.aliyun.alink.alirn.preload.ReactInstanceManagerWrapperPool;
import com.aliyun.alink.sdk.alirn.LoadTracker;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PerformanceTrackerModuleTest {

    @After
    public void drainPool() throws Exception {
        drain();
    }

    /**
     * Builds the Bundle argument the tracker methods take, with one "page" entry.
     */
    static Bundle page(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("page", name);
        return bundle;
    }

    /**
     * Lists the calls JS's BoneBootStrap module received, each as method followed by its args,
     * e.g. "emit[loadStart, {page=second}]".
     */
    static List<String> boot(ReactContext context) {
        return catalyst(context).getJSCalls().stream().filter(c -> c.module.equals("BoneBootStrap"))
                .map(c -> c.method + c.args).collect(Collectors.toList());
    }

    @Test
    public void boneWillRenderReleasesTheWaitingBuildAndReplaysTheLatestLoadEvents() throws Exception {
        settle();
        // Stops waitFor from playing onBoneWillRender, so the new instance's build stays blocked
        // until the test makes that call itself.
        playJs = false;
        ReactInstanceManagerWrapperPool.getInstance().getReactInstanceManagerWrapper(); // a ready one, if any, is not what this waits for
        // The next new instance's context will be at this index in contexts.
        int before = contexts.size();
        Waiter waiter = new Waiter();
        ReactInstanceManagerWrapperPool.getInstance().getReactInstanceManagerWrapperAsync(waiter);
        // Waits until a new context has joined and the preload stats hold a render timestamp.
        waitFor("the pre-render", () -> contexts.size() > before
                && LoadTracker.getPreloadStats().getTimestamps().containsKey("render"), 20000);
        ReactContext context = contexts.get(before);
        PerformanceTrackerModule tracker = context.getNativeModule(PerformanceTrackerModule.class);
        tracker.onLoadStart(page("first"));
        tracker.onLoadStart(page("second"));
        tracker.onLoadEnd(page("second"));
        tracker.onReused(page("dropped"));
        // Nothing reaches BoneBootStrap before the bone says it will render.
        assertTrue(boot(context).isEmpty());

        tracker.onBoneWillRender(Arguments.createMap()); // JS's part
        waitFor("the caller served", () -> waiter.wrapper != null, 20000);
        assertSame(context, context(waiter.wrapper));
        // Of the two loadStarts only the latest (second) is replayed, followed by its loadEnd. The
        // onReused sent before render is not replayed.
        assertEquals("[emit[loadStart, {page=second}], emit[loadEnd, {page=second}]]", boot(context).toString());
        tracker.onReused(page("again"));
        // After render, onReused is emitted at once, as the third call.
        assertEquals("emit[loadReused, {page=again}]", boot(context).get(2));
    }

    /**
     * Runs a method that takes a Callback and returns the first argument of its answer. The result
     * is null if the method does not answer during the call.
     */
    static ReadableMap info(Consumer<Callback> method) {
        final ReadableMap[] answer = new ReadableMap[1];
        method.accept(args -> answer[0] = (ReadableMap) args[0]);
        return answer[0];
    }

    @Test
    public void infoCallbacksAndRenderCompletedPerformanceEvents() throws Exception {
        settle();
        PerformanceTrackerModule tracker = context(take()).getNativeModule(PerformanceTrackerModule.class);
        // Advances the main looper by 300 ms so frames are counted and fps comes out above 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300)); // frames drawn
        ReadableMap fps = info(tracker::getFpsInfo);
        assertTrue(fps.getDouble("fps") > 0);
        assertTrue(fps.hasKey("droppedFrames") && fps.hasKey("jsFps"));
        ReadableMap cpu = info(tracker::getCPUInfo);
        assertEquals(Runtime.getRuntime().availableProcessors(), cpu.getDouble("CPUNumber"), 0);
        assertTrue(cpu.getDouble("CPURate") >= 0 && cpu.getDouble("CPURate") <= 100 && cpu.getDouble("appCPURate") >= 0);
        ReadableMap memory = info(tracker::getMemoryInfo);
        assertEquals(Runtime.getRuntime().maxMemory() / 1024 / 1024, memory.getDouble("max"), 0);
        assertTrue(memory.getDouble("free") <= memory.getDouble("total") && memory.getDouble("total") <= memory.getDouble("max"));
        // 8*1024*1024 blocks in total and 256*1024 available, at 4 KB each. That gives 8,388,608 ×
        // 4 KB = 32768 MB for dataSize and 262,144 × 4 KB = 1024 MB for dataAvailableSize.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8 * 1024 * 1024, 0, 256 * 1024); // 4 KB blocks
        ReadableMap disk = info(tracker::getDiskInfo);
        assertTrue(disk.getDouble("sdcardAvailableSize") <= disk.getDouble("sdcardSize"));
        assertEquals(32 * 1024, disk.getDouble("dataSize"), 0); // megabytes, like the others
        assertEquals(1024, disk.getDouble("dataAvailableSize"), 0);

        // Cleared so that tracked holds only the two render-completed events.
        tracked.clear();
        tracker.onBoneRenderCompleted(Arguments.createMap());
        tracker.onBizRenderCompleted(Arguments.createMap());
        assertEquals(2, tracked.size());
        // The bone event carries ARG1 bone_preload_performance and EVENTID 19999, with JSON in
        // ARGS holding end and JSON in ARG2 naming BASE as jsBundle. The biz event carries ARG1
        // bone_performance.
        Map<String, String> bone = tracked.get(0), biz = tracked.get(1);
        assertEquals("bone_preload_performance", bone.get("ARG1"));
        assertEquals("19999", bone.get("EVENTID"));
        assertTrue(new JSONObject(bone.get("ARGS")).has("end"));
        assertEquals(BASE, new JSONObject(bone.get("ARG2")).getString("jsBundle"));
        assertEquals("bone_performance", biz.get("ARG1"));
        assertTrue(new JSONObject(biz.get("ARGS")).has("end"));
    }
}
