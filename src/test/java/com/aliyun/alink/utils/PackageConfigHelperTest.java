/*
 * Tests PackageConfigHelper, which takes a packages-and-routers config and spreads it. The
 * packages block goes to the offline cache (AOfflinePackage), the routers go to ARouter and
 * TargetManager, the whole config is stored in SimpleConfigManager under GROUP, and the last
 * applied router updatetime goes to a preference. The first test follows the preset and the
 * cloud-fetched config through init, then feeds applyConfig older, newer and changed configs. The
 * second checks that a PackageConfigListener failing with nothing to report still completes its
 * future. waitFor idles the main looper while polling, since the cloud answer is posted there.
 */
package com.aliyun.alink.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.acache.AOfflinePackage;
import com.aliyun.alink.business.acache.IOfflinePackage;
import com.aliyun.alink.business.alink.ALinkCloud;
import com.aliyun.alink.business.configmanager.SimpleConfigManager;
import com.aliyun.alink.open.PackageConfigListener;
import com.aliyun.alink.page.pageroutor.ARouter;
import com.aliyun.alink.page.pageroutor.TargetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageConfigHelperTest {

    /**
     * A file inside the preset's package; it has a cached path only once that package reaches the
     * offline cache.
     */
    static final String LIGHT = "https://cdn.example/market/h5/release/light/index.android.js";

    // The preset's package reaches the offline cache and the cloud config (fetched off the
    // main thread, answered on it) reaches the router; then routers are taken only with a newer
    // updatetime and a changed packages block goes to the offline cache.
    @Test
    public void appliesPresetAndCloudConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reloads the cloud store from its data file so the fetched config is the seeded one,
        // whatever earlier tests changed.
        ALinkCloud.getInstance().reset();
        // As the app's start does (BoneKitSDK.init sets up the offline cache; its RN part is not
        // needed here).
        final IOfflinePackage pkg = AOfflinePackage.instance(app);
        ARouter.init(app, "release", "2.0.0", "24681357");
        PackageConfigHelper.init(app, "24681357", "android", "1.0.0", "release", "2.0.0", "2.0.0");

        // Two conditions because the preset package and the cloud routers arrive separately and in
        // either order.
        waitFor(() -> pkg.getFilePath(LIGHT) != null && PackageConfigHelper.routersConfig != null);
        assertTrue(PackageConfigHelper.routersConfig.contains("\"updatetime\":1500000000000"));
        // The fetched config is stored whole under GROUP, with the same routers updatetime as the
        // one applied.
        JSONObject stored = JSON.parseObject(SimpleConfigManager.getInstance(app).getConfig(PackageConfigHelper.GROUP));
        assertEquals(1500000000000L, (long) stored.getJSONObject("routers").getLong("updatetime"));
        assertTrue(PackageConfigHelper.getOfflinePackageConfig(app).contains("\"name\":\"bone-market\""));
        assertEquals("https://cdn.example/market/h5/release/", TargetManager.getPrefix("rn"));
        assertEquals("light/index.android.js", TargetManager.getTarget("OPPLE_LIVING_LIGHT_OPPLE_CUSTOM_RGB.home").uri);
        // A later start binds the stored cloud routers at ARouter.init, since the same updatetime
        // is not applied again.
        app.getSharedPreferences("simple_config_manager", 0).edit()
                .putString(PackageConfigHelper.GROUP, routers(1500000000000L, "STORED_MODEL.home")).commit();
        ARouter.init(app, "release", "2.0.0", "24681357");
        assertEquals("new/index.android.js", TargetManager.getTarget("STORED_MODEL.home").uri);

        // Updatetime 0 is older than the 1500000000000 already applied, so these routers are
        // dropped and OLD_MODEL stays unknown.
        PackageConfigHelper.applyConfig(routers(0, "OLD_MODEL.home"));
        assertNull(TargetManager.getTarget("OLD_MODEL.home"));
        // 4102444800000 is newer than 1500000000000, so the routers are applied, stored and their
        // time recorded.
        PackageConfigHelper.applyConfig(routers(4102444800000L, "NEW_MODEL.home"));
        assertEquals("new/index.android.js", TargetManager.getTarget("NEW_MODEL.home").uri);
        assertTrue(PackageConfigHelper.getRouterPackageConfig(app).contains("NEW_MODEL.home"));
        // The preference holds the updatetime of the last routers applied.
        assertEquals(4102444800000L, app.getSharedPreferences("arouter_config_time", 0).getLong("arouter_updatetime", 0));

        // A copy of the current packages block with a new md5 and a renamed first item under a new
        // urlPrefix, so it counts as changed.
        JSONObject packages = JSON.parseObject(PackageConfigHelper.getOfflinePackageConfig(app));
        packages.put("md5", "copy");
        JSONObject item = packages.getJSONArray("items").getJSONObject(0);
        item.put("name", "bone-market-copy");
        item.put("urlPrefix", "https://cdn.example/copy/");
        PackageConfigHelper.applyConfig("{\"packages\":" + packages.toJSONString() + "}");
        // Passes only when the changed block reached the offline cache and the copy's file was
        // cached under the new prefix.
        waitFor(() -> pkg.getFilePath("https://cdn.example/copy/light/index.android.js") != null);
    }

    @Test
    public void failureWithoutResponseReleasesTheFuture() throws Exception {
        SimpleFuture<String> future = new SimpleFuture<>();
        // Neither a request nor an error; the future still completes with "" inside one second
        // instead of waiting.
        new PackageConfigListener(null, future).onFailed(null, null);
        assertEquals("", future.get(1, TimeUnit.SECONDS));
    }

    /**
     * Builds a config holding only a routers block with the given updatetime and one RN item for
     * model, at new/index.android.js under the rn prefix.
     */
    static String routers(long updatetime, String model) {
        return "{\"routers\":{\"updatetime\":" + updatetime + ",\"prefix\":{\"rn\":\"https://cdn.example/market/h5/{h5Env}/\"},"
                + "\"items\":{\"" + model + "\":{\"type\":\"RN\",\"prefix\":\"rn\",\"uri\":\"new/index.android.js\",\"pt\":0}}}}";
    }

    /**
     * Same polling as in BoneKitSDKTest: idle the main looper, sleep 20 ms, fail after 20 seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
