/*
 * Keeps the current offline-package and router configuration as serialized JSON in static fields.
 * These are filled first from a bundled preset asset and then from remote config that
 * SimpleConfigManager fetches and delivers under the "alinkPackages" group. init must succeed
 * first, because its stored bone values make up the remote request and its context is needed for
 * the saved router timestamp. applyConfig is the one path into both fields: it splits a document
 * into its "routers" and "packages" sections and forwards changed sections to ARouterUtil and
 * AOfflinePackage. The getters fall back to SimpleConfigManager's stored config while a field is
 * still empty.
 */
package com.aliyun.alink.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.acache.AOfflinePackage;
import com.aliyun.alink.business.configmanager.SimpleConfigManager;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.open.PackageConfigListener;
import com.aliyun.alink.page.pageroutor.ARouter;
import com.aliyun.alink.page.pageroutor.ARouterUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import mtopclass.mtop.openalink.alinkapp.dsir.get.routers.MtopOpenalinkAlinkappDsirGetRoutersRequest;

public class PackageConfigHelper {
    /**
     * Key under which the remote config is registered and read back.
     */
    public final static String GROUP = "alinkPackages";
    private static Context context;
    static String boneAppKey;
    static String bonePlatform;
    static String appVersion;
    static String boneEnv;
    static String rnVersion;
    static String boneVersion;

    /**
     * Serialized sections from the last applied document, compared against new input so that
     * identical content does not notify again.
     */
    static String packagesConfig;
    static String routersConfig;

    public static void init(Context context, String boneAppKey, String bonePlatform,
                            String appVersion, String boneEnv, String rnVersion, String boneVersion) {
        // The context and the six bone values are stored and the preset and remote config are set
        // up only when every bone value is non-empty; otherwise the call does nothing beyond this
        // branch.
        if (context == null) {
            PackageConfigHelper.context = context;
        } else if (!TextUtils.isEmpty(boneAppKey)
                && !TextUtils.isEmpty(bonePlatform) && !TextUtils.isEmpty(appVersion)
                && !TextUtils.isEmpty(boneEnv) && !TextUtils.isEmpty(rnVersion)
                && !TextUtils.isEmpty(boneVersion)) {
            PackageConfigHelper.context = context;
            PackageConfigHelper.boneAppKey = boneAppKey;
            PackageConfigHelper.bonePlatform = bonePlatform;
            PackageConfigHelper.appVersion = appVersion;
            PackageConfigHelper.boneEnv = boneEnv;
            PackageConfigHelper.rnVersion = rnVersion;
            PackageConfigHelper.boneVersion = boneVersion;

            // The preset is applied before registering, so both fields already hold the bundled
            // config before any remote config arrives.
            loadPresetConfig(context);
            // RouterConfigRequest performs the fetch and ConfigChangeListener receives the result.
            SimpleConfigManager.getInstance(context).registerConfig(GROUP,
                    3,
                    new RouterConfigRequest(),
                    new ConfigChangeListener());
        }
    }

    private static void loadPresetConfig(Context context) {
        if (context != null) {
            String str = "";
            // Lines are joined without separators, which is harmless for JSON. A missing asset is
            // logged and skipped, leaving the config empty. The asset is closed either way.
            try (InputStream s = context.getResources().getAssets().open("preset/config.json");
                 InputStreamReader inputStreamReader = new InputStreamReader(s);
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                String line = bufferedReader.readLine();
                while (line != null) {
                    str += line;
                    line = bufferedReader.readLine();
                }
            } catch (Exception e) {
                ALog.e("PackageConfigHelper", "notfound offline package preset config" + e.getMessage());
                return;
            }
            if (!TextUtils.isEmpty(str)) {
                applyConfig(str);
            }
        }
    }

    /**
     * Can return null when neither the preset nor the stored config contains a "packages" section.
     */
    public static String getOfflinePackageConfig(Context context) {
        if (TextUtils.isEmpty(packagesConfig)) {
            applyConfig(SimpleConfigManager.getInstance(context).getConfig(GROUP));
        }
        return packagesConfig;
    }

    public static String getRouterPackageConfig(Context context) {
        if (TextUtils.isEmpty(routersConfig)) {
            applyConfig(SimpleConfigManager.getInstance(context).getConfig(GROUP));
        }
        return routersConfig;
    }

    /**
     * Router and package sections are handled differently. "routers" is applied only when its
     * updatetime is newer than the saved one: with 100 saved, an incoming 150 is applied and 150
     * is saved, while an incoming 100 is skipped. "packages" has no timestamp check, so any
     * textual change notifies AOfflinePackage. Parse errors are logged and swallowed. A "routers"
     * section without updatetime fails to unbox, so the exception also skips "packages".
     */
    static void applyConfig(String config) {
        if (!TextUtils.isEmpty(config)) {
            SharedPreferences preferences = null;
            // Without a context this stays 0, so any positive updatetime passes and nothing is
            // persisted.
            long lastUpdateTime = 0;

            try {
                if (context != null) {
                    preferences = context.getSharedPreferences("arouter_config_time", Context.MODE_PRIVATE);
                }

                if (preferences != null) {
                    lastUpdateTime = preferences.getLong("arouter_updatetime", 0);
                }

                JSONObject json = JSON.parseObject(config);

                JSONObject routers = json.getJSONObject("routers");
                if (routers != null) {
                    long updatetime = routers.getLong("updatetime");
                    if (updatetime > lastUpdateTime) {
                        String newConfig = JSON.toJSONString(routers);
                        if (!TextUtils.equals(newConfig, routersConfig)) {
                            routersConfig = newConfig;
                            ARouterUtil.updateTargetMap(routersConfig);
                        }

                        if (preferences != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("arouter_updatetime", updatetime);
                            // Once saved, any later document with an equal or older updatetime is
                            // ignored for routers, even in a new process.
                            editor.commit();
                        }
                    }
                }

                JSONObject packages = json.getJSONObject("packages");
                if (packages != null) {
                    String newConfig = JSON.toJSONString(packages);
                    if (!TextUtils.equals(newConfig, packagesConfig)) {
                        packagesConfig = newConfig;
                        new AOfflinePackage().notifyUpdate(packagesConfig);
                    }
                }
            } catch (Exception e) {
                ALog.e("PackageConfigHelper", "exception" + e.getMessage());
            }
        }
    }

    /**
     * Supplies config text for SimpleConfigManager. doRequest blocks its caller for up to five
     * seconds while the MTop call runs, and onResponse completes the wait by setting the future.
     * On timeout, error or missing data it returns an empty string.
     */
    public static class RouterConfigRequest implements SimpleConfigManager.IConfigRequest {

        private RouterConfigRequest() {
        }

        @Override
        public String doRequest() {
            String ret = "";

            try {
                SimpleFuture<String> simpleFuture = new SimpleFuture<String>();
                // This checks ARouter's app key, not the field set by init. When it is empty no
                // request is sent, and the get below simply times out.
                if (!TextUtils.isEmpty(ARouter.getBoneAppKey())) {
                    requestRouters(simpleFuture);
                }


                ret = simpleFuture.get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        /**
         * Every request field comes from the static values stored by init. The user ID is added
         * only while someone is logged in.
         */
        void requestRouters(final SimpleFuture<String> simpleFuture) {
            MtopOpenalinkAlinkappDsirGetRoutersRequest request = new MtopOpenalinkAlinkappDsirGetRoutersRequest();
            request.setBonePlatform(bonePlatform);
            request.setAppVersion(appVersion);

            request.setBoneEnv(boneEnv);
            request.setRnVersion(rnVersion);
            request.setBoneAppKey(boneAppKey);
            request.setBoneVersion(boneVersion);
            if (!TextUtils.isEmpty(AlinkLoginBusiness.getInstance().getUserID())) {
                request.setUserId(AlinkLoginBusiness.getInstance().getUserID());
            }


            MTopBusiness mTopBusiness = new MTopBusiness(new PackageConfigListener(this, simpleFuture));
            mTopBusiness.request(request, null);
        }

        /**
         * Null data completes the future with an empty string. Otherwise the inner data object is
         * re-serialized to JSON and becomes doRequest's return value.
         */
        public void onResponse(MTopResponse mTopResponse, SimpleFuture<String> simpleFuture) {
            if (mTopResponse.getData() == null) {
                simpleFuture.set("");
            } else {
                String ret = JSON.toJSONString(mTopResponse.data.data);
                simpleFuture.set(ret);
            }
        }

    }

    /**
     * Hands every delivered config to applyConfig and asks to be called on the UI thread.
     */
    static class ConfigChangeListener implements SimpleConfigManager.IOnConfigChangedListener {

        private ConfigChangeListener() {
        }

        @Override
        public boolean needUIThread() {
            return true;
        }

        @Override
        public void onConfigChanged(String config) {
            applyConfig(config);
        }
    }
}
