/*
 * Decides whether a page URL opens a native page, a device panel, a React Native page or an H5
 * page, rewrites URLs that carry a navigation target, and builds Intents by asking the configured
 * sub-routers in turn. Static tables of URL constants and layout items drive the native checks.
 * isNativePageUrl tries the internal table first and then convertCbUrl, which relies on
 * getNavigateUrlArgs and isInternalNativePageUrl. Route configuration flows from
 * SimpleConfigManager through getRouterConfig into updateTargetMap, which fills TargetManager with
 * prefixes and targets that jointUrl later combines with a RouterBean's uri. The static flag
 * mSingleRequest is shared: requestUrl sets it and cancelRequest clears it.
 */
package com.aliyun.alink.page.pageroutor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.acache.ocache.utils.VersionTool;
import com.aliyun.alink.business.alink.ALinkConfigure;
import com.aliyun.alink.business.configmanager.SimpleConfigManager;
import com.aliyun.alink.page.pageroutor.bean.BaseRouterBean;
import com.aliyun.alink.page.pageroutor.bean.LayoutItem;
import com.aliyun.alink.page.pageroutor.bean.ModelBean;
import com.aliyun.alink.page.pageroutor.bean.RouterBean;
import com.aliyun.alink.page.pageroutor.bean.RouterResult;
import com.aliyun.alink.page.pageroutor.bean.SingleRouter;
import com.aliyun.alink.page.pageroutor.listener.ISingleRouterListener;
import com.aliyun.alink.page.pageroutor.plugin.IPanelPlugin;
import com.aliyun.alink.page.pageroutor.plugin.PanelPluginManager;
import com.aliyun.alink.page.pageroutor.url.URL;
import com.aliyun.alink.utils.ALog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so the class is used without instances; mSingleRequest is its only
 * non-final field.
 */
public class ARouterUtil {
    public static final String TAG = "ARouterUtil";
    public static final String ACTION_NAVIGATION = "com.aliyun.alink.action.navigation";
    public static final String ACTION_NAVIGATION_WEB = "com.aliyun.alink.action.navigation.web";
    /**
     * Many of these page constants are also listed in URL_ALL_NATIVE_PAGE, where
     * isInternalNativePageUrl matches them by host and path only, so their query part does not
     * matter.
     */
    public static final String PAGE_URL_CCHELPER_DIALOG = "alink://com.aliyun.alink.page.cchelper/dialog";
    public static final String PAGE_URL_HOME3_DEVICE = "https://h5.m.taobao.com/app/alinkcenter/app.html";
    public static final String PAGE_URL_HOME3_FUN = "alink://local/home3/fun.html";
    public static final String PAGE_URL_HOME3_MSG = "alink://local/home3/msg.html";
    public static final String PAGE_URL_HOME3_MARKET = "alink://local/home3/market.html";
    public static final String PAGE_URL_HOME3_SETTINGS = "alink://local/home3/settings.html";
    public static final String PAGE_URL_HOME3_DEVICEMANAGERS = "alink://local/home3/deviceManager.html";
    public static final String PAGE_URL_DEVICE_H5 = "https://api.alink.aliyun.com/common/router";
    public static final String PAGE_URL_ADDDEVICE = "https://h5.m.taobao.com/app/alinkcenter/alinkadddevice/app.html";
    public static final String PAGE_URL_HOME3_DEVICE_TEST = "https://open.alink.aliyun.com/openapi/alink.php";
    public static final String PAGE_URL_WISEHOME_HOME = "alink://local/wisehome/home.html";
    public static final String PAGE_URL_OTA = "https://act.yun.taobao.com/market/yunos/alink_nav_ota.php";
    public static final String PAGE_URL_TIMING_LIST = "alink://local/timing.html";
    public static final String PAGE_URL_SCAN = "alink://local/scan.html";
    public static final String PAGE_URL_REMARK = "alink://alinkadddevice/remarks.html";
    public static final String PAGE_URL_ADD_SPECIAL_DEVICE = "alink://alinkadddevice/addspecial.html";
    public static final String PAGE_URL_BLE_SEARCH = "https://act.yun.taobao.com/market/yunos/alink_ble_search_device.php";
    public static final String PAGE_URL_COOKBOOKHOME = "alink://cookbook/homelist.html";
    public static final String PAGE_URL_COOKBOOKDETAIL = "alink://cookbook/detail";
    public static final String PAGE_URL_COOKBOOKMINE = "alink://cookbook/MyCookbook.html";
    public static final String PAGE_URL_SPEECH = "https://alinkapp/speech.html";
    public static final String PAGE_URL_WEATHER_CHOOSE_DEFAULT_LOCATION = "https://act.yun.taobao.com/market/yunos/alinkapp_chooseweatherlocation.php";
    public static final String PAGE_URL_WEB_EXTERNAL = "alink://web/external.html";
    public static final String PAGE_URL_WEB_EXTERNAL_LOTTERY = "alink://web/external/lotteryweb.html";
    /**
     * Both codes are AROUTER_CODE_PREFIX followed by a code name.
     */
    public static final String AROUTER_DEVICE_ACCOUNT_CODE = "alink://p.aliplus.com/rn-device-account";
    public static final String AROUTER_SCENE_CODE = "alink://p.aliplus.com/PRScene";
    // 我的设备
    public static final String PAGE_URL_GUIDE_DEVICE_NORMAL = "https://act.yun.taobao.com/guide/device_normal.php";
    public static final String PAGE_URL_GUIDE_HOME_LIST = "https://act.yun.taobao.com/guide/home_list.php";
    // 选择标签
    public static final String PAGE_URL_GUIDE_TAG = "https://act.yun.taobao.com/guide/tag.php";
    // 选择地址
    public static final String PAGE_URL_GUIDE_MAP = "https://act.yun.taobao.com/guide/map.php";
    // 选择房间大小
    public static final String PAGE_URL_GUIDE_ROOM_SIZE = "https://act.yun.taobao.com/guide/room_size.php";
    // 设置房间信息
    public static final String PAGE_URL_GUIDE_SET_ROOM = "https://act.yun.taobao.com/guide/set_room.php";
    // 地址列表
    public static final String PAGE_URL_GUIDE_SELECT_ADDR_LIST = "https://act.yun.taobao.com/guide/select_addr_list.php";
    // 我的设备，首页
    public static final String PAGE_URL_GUIDE_DEVICE_NORMAL2 = "https://api.alink.aliyun.com/router/mydevice";
    public static final String PAGE_URL_GUIDE_FULL_SCREENMAP = "https://act.yun.taobao.com/guide/full_screenmap.php";
    // 家庭详细信息展示
    public static final String PAGE_URL_GUIDE_HOME_INFO_MAP = "https://act.yun.taobao.com/guide/home_info_map.php";
    public static final String PAGE_URL_SCENE_HOME = "alink://local/home3/scene";// 智能场景页面
    public static final String PAGE_URL_SCENE_TEMPLATE_INTRODUCTION = "alink://local/home3/scene/template/detail";// 模板介绍页
    public static final String PAGE_URL_SCENE_DETAIL = "alink://local/home3/scene/detailinfo";// 模板详情
    public static final String PAGE_URL_SCENE_OFFICALSERVICE_DETAIL = "alink://local/home3/scene/officalservicedetailinfo";// 官方服务模板详情
    public static final String PAGE_URL_GATEWAY_HOME = "alink://asecurity/gateway.html";
    public static final String PAGE_URL_LOGIN = "alink://router/login";

    /**
     * Layout keys for the LayoutItem tables; the lookups compare them with equals, so case and
     * exact spelling matter.
     */
    private static final String DEVICE_PAGE_LAYOUT_SOUNDBOX_DOUGLAS = "soundbox_douglas";
    private static final String DEVICE_PAGE_LAYOUT_SOUNDBOX_THOMAS = "soundbox_thomas";
    private static final String NORMAL_PAGE_LAYOUT_OTA = "ota";
    private static final String DEVICE_PAGE_LAYOUT_IPC_ALI = "AliLiveStreamingIPC";
    private static final String DEVICE_PAGE_LAYOUT_ROUTER3 = "router_3.0";
    private static final String DEVICE_PAGE_LAYOUT_ROUTER_CHILD = "router_children";
    private static final String DEVICE_PAGE_LAYOUT_ROUTER_COMBINE = "router_combine";
    private static final String DEVICE_PAGE_LAYOUT_GATEWAY = "gateway_security";

    /**
     * Device pages that also appear in URL_NATIVIE_DEVICE_PAGE count as native device pages in
     * isAlinkNativeDeviceUrl, which makes getNativeModelBean give them pt 0.
     */
    public static final String PAGE_URL_DEVICE_ALI_IPC = "https://act.yun.taobao.com/market/yunos/alinkapp_ipc.php";
    public static final String PAGE_URL_DEVICE_ROUTER3 = "https://act.yun.taobao.com/market/yunos/alinkapp_router3.php";
    public static final String PAGE_URL_DEVICE_SANDBOX_DOUGLAS = "alink://soundbox/opensoundboxpage.html";
    public static final String PAGE_URL_DEVICE_SANDBOX_THOMAS = "https://gaic.alicdn.com/tms/soundbox/thomas.html";
    public static final String PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_V2 = "https://soundbox/douglasv2.html";
    public static final String PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_V2_PLAY = "https://soundbox/douglasv2/play.html";
    public static final String PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_RINGTONE = "https://soundbox/douglas/ringtone.html";
    public static final String PAGE_URL_DEVICE_ROUTER_CHILD = "alink://router/childrenplan.html";
    public static final String PAGE_URL_DEVICE_ROUTER_SETTING = "https://act.yun.taobao.com/market/yunos/alinkapp_router_setting.php";
    public static final String PAGE_URL_DEVICE_ROUTER_WIFISWITCH = "https://act.yun.taobao.com/market/yunos/alinkapp_router_wifiswitch.php";
    public static final String PAGE_URL_DEVICE_ROUTER_COMBINE = "https://act.yun.taobao.com/market/yunos/alinkapp_router_combine.php";
    public static final String PAGE_URL_FAMILY_LIST = "https://aliplus.yunos.com/router/family";
    public static final String PAGE_URL_FAMILY_EDIT = "alink://router/family/edit";
    public static final String PAGE_URL_GUIDE_DEVICE_NORMAL3 = "https://aliplus.yunos.com/approuter/mydevice";
    public static final String PAGE_URL_HEALTH_ROOT = "alink://router/health/index";
    /**
     * This entry has a query, but table matching allows any query after host and path. An input
     * with this host and path therefore matches whether its service value is 2, something else, or
     * missing.
     */
    public static final String PAGE_URL_HEALTH_RUN = "alink://router/health/servicepanel?service=2";
    public static final String PAGE_URL_SECURITY_HOME = "alink://router/security/index";



    /**
     * These three parameter names are read by getNavigateUrlArgs and stripped from rewritten URLs
     * by convertCbUrl and getParamsFromUrl.
     */
    public static final String URL_ARGS_NAVIGATE_URL = "navUrl";
    public static final String URL_ARGS_APK_VERSION_ANDROID = "androidVer";
    public static final String URL_ARGS_APK_VERSION_IOS = "iosVer";
    /**
     * REACT_START includes the "://", but supportUrl tests only the bare SCHEME_REACT prefix.
     */
    public static final String REACT_START = "react://";
    public static final String SCHEME_REACT = "react";
    /**
     * These type tags are stored in ModelBean.type, and jointUrl compares them with
     * RouterBean.type ignoring case.
     */
    public static final String RN_TYPE = "RN";
    public static final String ALINK_TYPE = "ALINK";
    public static final String H5_TYPE = "H5";

    /**
     * GROUP is the key getRouterConfig passes to SimpleConfigManager to read the routing
     * configuration.
     */
    public static final String GROUP = "alinkPackages";
    public static final String AROUTER_CODE_PREFIX = "alink://p.aliplus.com/";
    public static final String AROUTER_CONFIG_UPDATETIME = "arouter_updatetime";
    public static final String SP_AROUTER_CONFIG_UPDATETIME = "arouter_config_time";

    /**
     * Table for isInternalNativePageUrl. An entry matches when its scheme is http, https or alink
     * and its host plus path equals the input's, optionally followed by a query. Adding a URL here
     * makes isNativePageUrl true for it and gives it type ALINK in getNativeModelBean.
     */
    public static final String[] URL_ALL_NATIVE_PAGE = new String[] {
            PAGE_URL_HOME3_DEVICE,
            PAGE_URL_HOME3_DEVICE_TEST,
            PAGE_URL_HOME3_FUN,
            PAGE_URL_HOME3_MSG,
            PAGE_URL_HOME3_MARKET,
            PAGE_URL_HOME3_SETTINGS,
            PAGE_URL_HOME3_DEVICEMANAGERS,
            PAGE_URL_SPEECH,
            PAGE_URL_ADDDEVICE,
            PAGE_URL_OTA,
            PAGE_URL_REMARK,
            PAGE_URL_ADD_SPECIAL_DEVICE,
            PAGE_URL_BLE_SEARCH,
            PAGE_URL_COOKBOOKHOME,
            PAGE_URL_COOKBOOKDETAIL,
            PAGE_URL_WEATHER_CHOOSE_DEFAULT_LOCATION,
            PAGE_URL_GUIDE_DEVICE_NORMAL,
            PAGE_URL_GUIDE_HOME_LIST,
            PAGE_URL_GUIDE_TAG,
            PAGE_URL_GUIDE_MAP,
            PAGE_URL_GUIDE_ROOM_SIZE,
            PAGE_URL_GUIDE_SET_ROOM,
            PAGE_URL_GUIDE_SELECT_ADDR_LIST,
            PAGE_URL_GUIDE_DEVICE_NORMAL2,
            PAGE_URL_GUIDE_FULL_SCREENMAP,
            PAGE_URL_GUIDE_HOME_INFO_MAP,
            PAGE_URL_COOKBOOKMINE,
            PAGE_URL_GUIDE_DEVICE_NORMAL3,
            PAGE_URL_WEB_EXTERNAL_LOTTERY,
            PAGE_URL_DEVICE_H5,
            PAGE_URL_DEVICE_ALI_IPC,
            PAGE_URL_DEVICE_ROUTER3,
            PAGE_URL_DEVICE_SANDBOX_DOUGLAS,
            PAGE_URL_DEVICE_SANDBOX_THOMAS,
            PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_V2,
            PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_V2_PLAY,
            PAGE_URL_DEVICE_SOUND_BOX_DOUGLAS_RINGTONE,
            PAGE_URL_DEVICE_ROUTER_CHILD,
            PAGE_URL_DEVICE_ROUTER_SETTING,
            PAGE_URL_DEVICE_ROUTER_WIFISWITCH,
            PAGE_URL_DEVICE_ROUTER_COMBINE,
            PAGE_URL_FAMILY_LIST,
            PAGE_URL_HEALTH_ROOT,
            PAGE_URL_HEALTH_RUN,
            PAGE_URL_FAMILY_EDIT,
            PAGE_URL_SCENE_TEMPLATE_INTRODUCTION,
            PAGE_URL_SCENE_DETAIL,
            PAGE_URL_SCENE_HOME,
            PAGE_URL_SCENE_OFFICALSERVICE_DETAIL,
            PAGE_URL_LOGIN,
            PAGE_URL_CCHELPER_DIALOG,
            PAGE_URL_SECURITY_HOME,
            PAGE_URL_SCAN,
            PAGE_URL_TIMING_LIST,
            PAGE_URL_WEB_EXTERNAL,
            PAGE_URL_WISEHOME_HOME,
            PAGE_URL_GATEWAY_HOME

    };
    /**
     * 原生页面， 用于区分Native和H5（native端之外的URL全是H5）
     */
    public static final LayoutItem[] LAYOUT_ALL_NORMAL_PAGE = new LayoutItem[]{
            new LayoutItem(NORMAL_PAGE_LAYOUT_OTA, null, PAGE_URL_OTA),
    };

    /**
     * 原生页面的URL， 用于区分Native和H5（native端之外的URL全是H5）
     */
    public static final String[] URL_NATIVIE_DEVICE_PAGE = new String[]{
            PAGE_URL_DEVICE_ROUTER3,
            PAGE_URL_OTA,
            PAGE_URL_DEVICE_SANDBOX_DOUGLAS,
            PAGE_URL_DEVICE_SANDBOX_THOMAS,
            PAGE_URL_DEVICE_ALI_IPC,
            PAGE_URL_DEVICE_ROUTER_CHILD,
            PAGE_URL_DEVICE_ROUTER_SETTING,
            PAGE_URL_DEVICE_ROUTER_WIFISWITCH,
            PAGE_URL_DEVICE_ROUTER_COMBINE,
    };

    /**
     * Names accepted by supportUrl. A string that is not a web URL passes when it starts with one
     * of these names. A web URL passes when its host is the name itself or a subdomain of it,
     * under "com" for every name except "tb", which uses "cn".
     */
    public static final String[] SUPPORT_URL = new String[]{
            "taobao",
            "tmall",
            "suning",
            "alitrip",
            "yunos",
            "alijk",
            "xiami",
            "aliyun",
            "alipay",
            "tb",
    };

    /**
     * 设备native页面，key 为layout值
     */
    public static final LayoutItem[] LAYOUT_ALL_DEVICE_PAGE = new LayoutItem[]{
            new LayoutItem(DEVICE_PAGE_LAYOUT_SOUNDBOX_DOUGLAS, null, PAGE_URL_DEVICE_SANDBOX_DOUGLAS),
            new LayoutItem(DEVICE_PAGE_LAYOUT_SOUNDBOX_THOMAS, null, PAGE_URL_DEVICE_SANDBOX_THOMAS),
            new LayoutItem(DEVICE_PAGE_LAYOUT_IPC_ALI, null, PAGE_URL_DEVICE_ALI_IPC),
            new LayoutItem(DEVICE_PAGE_LAYOUT_ROUTER3, null, PAGE_URL_DEVICE_ROUTER3),
            new LayoutItem(DEVICE_PAGE_LAYOUT_ROUTER_CHILD,null, PAGE_URL_DEVICE_ROUTER_CHILD),
            new LayoutItem(DEVICE_PAGE_LAYOUT_ROUTER_COMBINE, null, PAGE_URL_DEVICE_ROUTER_COMBINE),
            new LayoutItem(NORMAL_PAGE_LAYOUT_OTA, null, PAGE_URL_OTA),
            new LayoutItem(DEVICE_PAGE_LAYOUT_GATEWAY, null, PAGE_URL_GATEWAY_HOME),
    };

    /**
     * requestUrl sets this to true before each request and cancelRequest sets it to false. It is
     * public, static and not volatile, and no locking guards it.
     */
    public static boolean mSingleRequest = true;

    /**
     * 根据 url检查 是否Native页面
     * 
     * @param url
     *            页面URL
     * @return 是否原生页面
     */
    public static boolean isNativePageUrl(String url) {
        // Tries the internal table first, then the navigation-parameter route through
        // convertCbUrl. Either one succeeding makes the result true.
        ALog.d(TAG, "isNativePageUrl(): "+ url );
        boolean result = false;
        // A null, empty or whitespace-only URL is never native.
        if (url != null && url.trim().length() > 0) {
            if (isInternalNativePageUrl(url)) {
                result = true;
            } else {
                String cbUrl = convertCbUrl(url);
                if (!TextUtils.isEmpty(cbUrl)) {
                    result = true;
                }
            }
        }
        ALog.d(TAG, "isNativePageUrl(): "+ result );
        return result;
    }

    /**
     * 阿里H5页面URL， aliyun.com的URL里面支持parameter
     * 
     * @param url
     *            URL
     * @return 是否阿里H5页面URL
     */
    public static boolean isALinkH5Url(String url) {
        // Only the parsed host is examined; the scheme, path and query play no part.
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // A URL that URL.get cannot parse is logged and then treated like one with no host, so the
        // result is false.
        URL urlObj = null;
        try {
            urlObj = URL.get(url);
        } catch (Exception e) {
            ALog.e(TAG, "isAlinkH5Url()", e);
        }

        String host = null;
        if (urlObj != null) {
            host = urlObj.getHost();
        }

        if (TextUtils.isEmpty(host)) {
            return false;
        }

        // The lowercased host must be aliyun.com itself or one of its subdomains; a host that only
        // ends in the same letters, such as "notaliyun.com", does not pass.
        host = host.toLowerCase();
        return host.equals("aliyun.com") || host.endsWith(".aliyun.com");
    }

    /**
     * 本地native设备页面URL
     * 
     * @param url
     *            URL
     * @return 是否本地native设备页面URL
     */
    public static boolean isAlinkNativeDeviceUrl(String url) {
        // Returns true only when the input's host and path equal those of an entry in
        // URL_NATIVIE_DEVICE_PAGE.
        boolean result = false;
        if (TextUtils.isEmpty(url)) {
            return result;
        }

        // Parse failures are logged and give false rather than throwing.
        URL urlObj = null;
        try {
            urlObj = URL.get(url);
        } catch (Exception e) {
            ALog.e(TAG, "isAlinkH5DeviceUrl()", e);
        }
        if (urlObj == null) {
            return result;
        }

        String host = urlObj.getHost();
        String path = urlObj.getPath();

        // The host and path are matched literally, and a table entry may add only a query to them.
        // Because the pattern is matched against the table entries, the query string of the input
        // URL plays no part in the result.
        String patternStr = "((http)|(https)|(alink))://" + Pattern.quote(host + path) + "(\\?.*)?";
        ALog.i(TAG, "patternStr:" + patternStr);
        // The pattern is rebuilt and compiled on every call, because it depends on the input.
        Pattern p = Pattern.compile(patternStr);
        Matcher matcher = null;
        boolean isMatch = false;
        // The scan is linear in table order and stops at the first match. For example, an input
        // with the IPC page's host and path plus "?uuid=1" matches PAGE_URL_DEVICE_ALI_IPC.
        for (int i = 0; i < URL_NATIVIE_DEVICE_PAGE.length; i++) {
            matcher = p.matcher(URL_NATIVIE_DEVICE_PAGE[i]);
            isMatch = matcher.matches();
            if (isMatch) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * 阿里IoT H5设备URL
     * 
     * @param url
     *            URL
     * @return 是否阿里IoT H5设备URL
     */
    public static boolean isALinkH5DeviceUrl(String url) {
        // Recognises the generic H5 device router page, which may be served from either of two
        // hosts.
        boolean result = false;
        if (TextUtils.isEmpty(url)) {
            return result;
        }

        URL urlObj = null;
        try {
            urlObj = URL.get(url);
        } catch (Exception e) {
            ALog.e(TAG, "isAlinkH5DeviceUrl()", e);
        }
        if (urlObj == null) {
            return result;
        }

        // The scheme is not checked, and the query is ignored, so PAGE_URL_DEVICE_H5 followed by
        // "?pt=0" still matches. Host and path are compared ignoring case, and the path must be
        // exactly "/common/router".
        String host = urlObj.getHost();
        String path = urlObj.getPath();// 兼容https://api.alink.aliyun.com/common/router?pt=0
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(path) &&
                (host.equalsIgnoreCase("api.alink.aliyun.com") || host.equalsIgnoreCase("open.aliplus.com")) && path.equalsIgnoreCase("/common/router")
            ) {
            result = true;
        }

        return result;
    }

    /**
     * rch-master自带的原生页面URL
     * 
     * @param url
     *            URL
     * @return 是否原生页面
     */
    public static boolean isInternalNativePageUrl(String url) {
        // Unlike the table entries, the input's scheme is not constrained; only its host and path
        // must equal those of an entry in URL_ALL_NATIVE_PAGE.
        ALog.d(TAG, "isInternalNativePageUrl(): "+ url );
        boolean result = false;

        if (TextUtils.isEmpty(url)) {
            ALog.d(TAG, "isInternalNativePageUrl(): false" );
            return result;
        }

        URL urlObj = null;
        try {
            urlObj = URL.get(url);
        } catch (Exception e) {
            ALog.e(TAG, "isAlinkH5DeviceUrl()", e);
        }
        if (urlObj == null) {
            return result;
        }

        // Any exception while building or running the pattern is logged, and the result stays
        // false.
        try {
            Iterator<URL.UrlParameter> it = urlObj.iterator();

            String host = urlObj.getHost();
            String path = urlObj.getPath();

            // Host and path are matched literally; a table entry may add only a query to them.
            String patternStr = "((http)|(https)|(alink))://" + Pattern.quote(host + path) + "(\\?.*)?";
            Pattern p = Pattern.compile(patternStr);
            Matcher matcher = null;
            boolean isMatch = false;
            // For example, an input with the same host and path as PAGE_URL_SCAN matches that
            // entry whatever query it carries.
            for (int i = 0; i < URL_ALL_NATIVE_PAGE.length; i++) {
                matcher = p.matcher(URL_ALL_NATIVE_PAGE[i]);
                isMatch = matcher.matches();
                if (isMatch) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            ALog.e(TAG, "isInternalNativePageUrl()", e);
        }
        ALog.d(TAG, "isInternalNativePageUrl(): "+ result );
        return result;
    }

    /**
     * 根据 当前小二URL获取 跳转小二URL
     * 
     * @param cbUrl
     *            当前小二URL
     * @return 跳转小二URL， 不含可跳转的navUrl时返回null
     */
    public static String convertCbUrl(String cbUrl) {
        String result = null;

        try {
            String nativePageUrl = getNavigateUrlArgs(cbUrl);
            // The null check on nativePageUrl comes before startsWith. isInternalNativePageUrl
            // already returns false for null.
            if (isInternalNativePageUrl(nativePageUrl)
                    || nativePageUrl != null && nativePageUrl.startsWith(REACT_START)) {// native
                // The rewritten URL keeps cbUrl's query parameters but takes its protocol, host
                // and path from the navigation target. The target's own query parameters are not
                // copied.
                URL cbUrlObj = URL.get(cbUrl);
                URL navigateUrlObj = URL.get(nativePageUrl);

                if (cbUrlObj != null && navigateUrlObj != null) {
                    String protocol = navigateUrlObj.getProtocol().name();
                    cbUrlObj.setProtocol(protocol);
                    String host = navigateUrlObj.getHost();
                    cbUrlObj.setHost(host);
                    String path = navigateUrlObj.getPath();
                    cbUrlObj.setPath(path);

                    // 去掉 navigation参数
                    cbUrlObj.removeParameter(URL_ARGS_NAVIGATE_URL);
                    cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_IOS);
                    cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_ANDROID);

                    result = cbUrlObj.toString();
                    ALog.i(TAG, "prepareIntentArguments ret is=" + result);
                }

            }

        } catch (Exception e) {
            // Any exception, including a parse failure in URL.get, is logged, and the method
            // returns whatever result held at that point.
            ALog.e(TAG, "convertCbUrl()", e);
        }

        return result;
    }

    /**
     * 根据 当前小二URL获取 跳转小二URL
     * 
     * @param cbUrl  当前小二URL
     * @param  bean 表示pt数据
     * @return 跳转小二URL， 不含可跳转的navUrl时返回null
     */
    public static String convertCbUrl(String cbUrl, ModelBean bean) {
        // Works like the one-argument version, but also clears bean.type when a native or react
        // target is found. bean must be non-null whenever a branch is taken; otherwise the
        // exception is caught and the result is null.
        String result = null;

        try {
            String nativePageUrl = getNavigateUrlArgs(cbUrl);
            if (isInternalNativePageUrl(nativePageUrl)) {// native
                // getNativeModelBean relies on this side effect: the type stays empty for URLs
                // that reach a native page through navUrl.
                bean.type = "";
                URL cbUrlObj = URL.get(cbUrl);
                URL navigateUrlObj = URL.get(nativePageUrl);

                if (cbUrlObj != null && navigateUrlObj != null) {
                    String protocol = navigateUrlObj.getProtocol().name();
                    cbUrlObj.setProtocol(protocol);
                    String host = navigateUrlObj.getHost();
                    cbUrlObj.setHost(host);
                    String path = navigateUrlObj.getPath();
                    cbUrlObj.setPath(path);

                    // 去掉 navigation参数
                    cbUrlObj.removeParameter(URL_ARGS_NAVIGATE_URL);
                    cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_IOS);
                    cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_ANDROID);

                    result = cbUrlObj.toString();
                    ALog.i(TAG, "prepareIntentArguments ret is=" + result);
                }

            } else if (nativePageUrl != null && nativePageUrl.startsWith(REACT_START)) {//rn页面
                bean.type = "";
                URL cbUrlObj = URL.get(cbUrl);
                URL navigateUrlObj = URL.get(nativePageUrl);

                if (cbUrlObj != null && navigateUrlObj != null) {
                    String protocol = navigateUrlObj.getProtocol().name();
                    cbUrlObj.setProtocol(protocol);
                    String host = navigateUrlObj.getHost();
                    cbUrlObj.setHost(host);
                    String path = navigateUrlObj.getPath();
                    cbUrlObj.setPath(path);

                    // 去掉 navigation参数
                    cbUrlObj.removeParameter(URL_ARGS_NAVIGATE_URL);
                    cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_IOS);
                    cbUrlObj.removeParameter(URL_ARGS_APK_VERSION_ANDROID);

                    result = cbUrlObj.toString();
                    ALog.i(TAG, "prepareIntentArguments ret is=" + result);
                }

            }

        } catch (Exception e) {
            ALog.e(TAG, "convertCbUrl()", e);
            // The result is reset here, so a partial rewrite is never returned after an exception.
            result = null;
        }

        return result;
    }

    /**
     * 获取 跳转原生页面的URL参数
     * 
     * @param cbUrl
     *            当前小二URL
     * @return 跳转页面的URL
     */
    private static String getNavigateUrlArgs(String cbUrl) {
        // Returns the navUrl parameter only when it and androidVer are both non-empty and
        // VersionTool.compare accepts the running app version against androidVer. In every other
        // case it returns null.
        String result = null;

        if (cbUrl == null || cbUrl.length() <= 0) {
            return result;
        }

        try {
            URL urlObj = null;
            try {
                urlObj = URL.get(cbUrl);
            } catch (Exception e) {
                // A parse failure is logged and leads to the null return below.
                ALog.e(TAG, "isAlinkH5DeviceUrl()", e);
            }
            if (urlObj == null) {
                return result;
            }

            String navigateUrl = urlObj.getParameter(URL_ARGS_NAVIGATE_URL, null);
            String versionNumString = urlObj.getParameter(URL_ARGS_APK_VERSION_ANDROID, null);

            // If navUrl is missing, or androidVer is missing, the navigation is not offered, even
            // when the target itself is valid.
            if (!TextUtils.isEmpty(navigateUrl) && !TextUtils.isEmpty(versionNumString) &&
                    VersionTool.compare(ALinkConfigure.appVersion, versionNumString)) {
                result = navigateUrl;
            }

        } catch (Exception e) {
            ALog.e(TAG, "getNavigateUrlArgs()", e);
        }

        return result;
    }

    /**
     * Maps a device layout to its page URL and falls back to the generic H5 router page when
     * nothing matches. An empty layout always gives that fallback.
     */
    public static String getDevicePageUrlByLayout(String layout, String layoutVersion) {
        String result = PAGE_URL_DEVICE_H5;

        if (!TextUtils.isEmpty(layout)) {
            for (LayoutItem item : LAYOUT_ALL_DEVICE_PAGE) {
                // An item with a null layoutVersion matches any version. Otherwise the version
                // must be equal. If the version differs, the scan continues, so a later item with
                // the same layout can still match, and the first hit in table order wins. For
                // example, "router_3.0" with any version gives PAGE_URL_DEVICE_ROUTER3.
                if (item.layout.equals(layout)) {
                    if (item.layoutVersion == null) {
                        result = item.pageUrl;
                        break;
                    }

                    if (item.layoutVersion.equals(layoutVersion)) {
                        result = item.pageUrl;
                        break;
                    }
                }
            }
        }

        ALog.d(TAG, "ARouter getDevicePageUrlByLayout(" + layout + ", " + layoutVersion + "): " + result);

        return result;
    }

    /**
     * Same matching rules as getDevicePageUrlByLayout, but no match gives null instead of a
     * default page. For example, "ota" gives PAGE_URL_OTA.
     */
    public static String getNormalPageUrlByLayout(String layout, String layoutVersion) {
        String result = null;

        if (!TextUtils.isEmpty(layout)) {
            for (LayoutItem item : LAYOUT_ALL_NORMAL_PAGE) {
                if (item.layout.equals(layout)) {
                    if (item.layoutVersion == null) {
                        result = item.pageUrl;
                        break;
                    }

                    if (item.layoutVersion.equals(layoutVersion)) {
                        result = item.pageUrl;
                        break;
                    }
                }
            }
        }

        ALog.d(TAG, "ARouter getNormalPageUrlByLayout(" + layout + ", " + layoutVersion + "): " + result);

        return result;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT. The result is
        // true when at least one such activity resolves.
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * The context argument is ignored; only the URL is forwarded to ARouter.generateIntent.
     */
    @Deprecated
    public static Intent generateIntent(Context context, String url) {
        return ARouter.generateIntent(url);
    }

    /**
     * The bundle is handed to ARouter.putExtras before navigate runs, and navigate's result is
     * returned unchanged.
     */
    public static boolean navigate(Context context, String url, Bundle bundle) {
        return ARouter.putExtras(bundle).navigate(context, url);
    }

    public static final boolean supportUrl(String url) {
        boolean result = false;
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Strings starting with "react" or "alink" are accepted without parsing. This is a plain
        // prefix test, so no "://" is required.
        if (url.startsWith(SCHEME_REACT) || url.startsWith("alink")) {
            result = true;
        } else {
            // Android's WEB_URL pattern splits the inputs in two. Non-web strings are checked by
            // name prefix; web URLs are checked by host.
            Matcher matcher = Patterns.WEB_URL.matcher(url);
            if (!matcher.matches()) {
                for (int i = 0; i < SUPPORT_URL.length; i++) {
                    if (url.startsWith(SUPPORT_URL[i])) {
                        result = true;
                        break;
                    }
                }
            } else {
                // Parse exceptions are swallowed here, and a URL that cannot be parsed is
                // rejected.
                URL urlObj = null;
                try {
                    urlObj = URL.get(url);
                } catch (Exception e) {}
                if (urlObj != null) {
                    for (int i = 0; i < SUPPORT_URL.length; i++) {
                        if (!TextUtils.isEmpty(urlObj.getHost()) && isSupportHost(urlObj.getHost(), SUPPORT_URL[i])) {
                            result = true;
                            break;
                        }
                    }
                }
            }

        }
        return result;
    }

    private static boolean isSupportHost(String host, String name) {
        String lower = host.toLowerCase();
        // A host with no dot, or whose only dot is its first character, has no top-level label and
        // is rejected.
        int last = lower.lastIndexOf('.');
        if (last <= 0) {
            return false;
        }
        // The last label must be the name's own top-level domain ("cn" for tb.cn, "com" for the
        // others), so "m.taobao.co" is rejected; it is then dropped before comparing. For example,
        // "m.taobao.com" gives "m.taobao", which ends with ".taobao" and so matches "taobao". The
        // name must be a whole label: "nottaobao.com" gives "nottaobao", which does not match.
        if (!lower.substring(last + 1).equals("tb".equals(name) ? "cn" : "com")) {
            return false;
        }
        String domain = lower.substring(0, last);
        return domain.equals(name) || domain.endsWith("." + name);
    }

    /**
     * Reads the bundled router config asset. Lines are concatenated with no separator, which is
     * harmless for JSON but joins text across line breaks.
     */
    public static String getFromAssets(Context context) {
        String line = "";
        String str = "";
        // try-with-resources closes both readers, whether reading ends normally or by exception.
        try (InputStreamReader isr = new InputStreamReader(context.getResources().getAssets()
                    .open("arouter/arouterconfig.json"));
             BufferedReader bufReader = new BufferedReader(isr)) {
            while ((line = bufReader.readLine()) != null) {
                str += line;
            }
        } catch (Exception e) {
            // On any failure, such as a missing asset, an empty string is returned, even if some
            // lines had already been read.
            ALog.e(TAG, "asset arouterconfig not found" + e.getMessage());
            str = "";
        }
        return str;
    }

    /**
     * Thin wrapper over the PanelPluginManager singleton, which keys plugins by restOfUrl.
     * unRegisterPanelPlugin removes a plugin by the same key.
     */
    public static final void registerPanelPlugin(String restOfUrl, IPanelPlugin plugin) {
        PanelPluginManager.getInstance().registerPlugin(restOfUrl, plugin);
    }

    public static final void unRegisterPanelPlugin(String restOfUrl) {
        PanelPluginManager.getInstance().unRegisterPlugin(restOfUrl);
    }

    public static void requestUrl(String bizCode, ISingleRouterListener listener) {
        // The flag is raised before the helper is built. Each call creates a new
        // SingleRouteConfigHelper for the given bizCode and listener.
        mSingleRequest = true;
        SingleRouteConfigHelper helper = new SingleRouteConfigHelper(bizCode, listener);
        helper.getConfig();
    }

    public static void cancelRequest() {
        mSingleRequest = false;
    }

    public static void updateTarget(Context context) {
        // An empty config is only logged, and updateTargetMap then returns without changing any
        // bindings.
        String routerConfig = getRouterConfig(context);
        if (TextUtils.isEmpty(routerConfig)) {
            ALog.i(TAG, "ARouter updateTarget 全量配置 is=null");
        }
        ALog.i(TAG, "ARouter updateTarget 全量配置 is=" + routerConfig);
        updateTargetMap(routerConfig);
    }

    private static String getRouterConfig(Context context) {
        String update = null;
        // Reads the GROUP configuration, keeps only its "routers" object, and serialises that
        // object back to a string for updateTargetMap.
        String config = SimpleConfigManager.getInstance(context).getConfig(GROUP);
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject object = JSON.parseObject(config);
                JSONObject routerJson = object.getJSONObject("routers");

                if (routerJson != null) {
                    update = JSON.toJSONString(routerJson);
                }
            } catch (Exception e) {
                // A parse failure only prints the stack trace, and the caller receives an empty
                // string.
                e.printStackTrace();
            }

        }
        // An empty string is returned when there is no config, the JSON cannot be parsed, or it
        // has no "routers" object.
        return update == null ? "" : update;
    }

    /**
     * Synchronized on the class, so it cannot run at the same time as updateTarget(String,
     * String). Prefixes are bound before items.
     */
    public static synchronized void updateTargetMap(String config) {
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            // An empty config returns early. fastjson maps the JSON onto BaseRouterBean, whose
            // prefix and items maps are processed separately below.
            BaseRouterBean routerBean = JSONObject.parseObject(config, BaseRouterBean.class);
            if (routerBean != null) {
                if (routerBean.prefix != null) {
                    Set<Map.Entry<String, Object>> entries = routerBean.prefix.entrySet();
                    for (Map.Entry<String, Object> entry : entries) {
                        // Entries with an empty key or an empty value are skipped. A null value
                        // throws inside toString, and the outer catch then logs it and ends the
                        // whole update, while bindings already made are kept.
                        if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue().toString())) {
                            continue;
                        }
                        String value = entry.getValue().toString();

                        // 处理Config中的环境变量，目前只有h5Env变量
                        value = value.replace("{h5Env}", ArouterConfig.config.boneEnv);
                        TargetManager.bindPrefix(entry.getKey(), value);
                    }

                }
                if (routerBean.items != null) {
                    Set<Map.Entry<String, Object>> entries = routerBean.items.entrySet();
                    for (Map.Entry<String, Object> entry : entries) {
                        // Each item value is serialised with toString and parsed again as a
                        // RouterBean, then bound under its map key. An exception on one item stops
                        // the remaining items.
                        RouterBean bean = JSONObject.parseObject(entry.getValue().toString(), RouterBean.class);
                        TargetManager.bindTarget(entry.getKey(), bean);
                    }
                }
            }

        } catch (Exception e) {
            ALog.i(TAG, "updateTargetMap " + "Exception" + e.getMessage());
        }
    }

    /**
     * Synchronized with updateTargetMap. Empty arguments are ignored. The prefixes are bound
     * first, then router.item is bound under name, even when router.item is null.
     */
    public static synchronized void updateTarget(String name, String config) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(config)) {
            return;
        }
        try {
            SingleRouter router = JSONObject.parseObject(config, SingleRouter.class);
            if (router != null) {
                if (router.prefix != null) {
                    Set<Map.Entry<String, Object>> entries = router.prefix.entrySet();
                    for (Map.Entry<String, Object> entry : entries) {
                        if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue().toString())) {
                            continue;
                        }
                        String value = entry.getValue().toString();

                        // 处理Config中的环境变量，目前只有h5Env变量
                        value = value.replace("{h5Env}", ArouterConfig.config.boneEnv);
                        TargetManager.bindPrefix(entry.getKey(), value);
                    }
                }
                TargetManager.bindTarget(name, router.item);
            }
        } catch (Exception e) {
            ALog.i(TAG, "updateTarget " + "e" + e.getMessage());
        }
    }

    /**
     * 获取模板type 是否是panel
     */
    public static ModelBean getNativeModelBean(String uri) {
        ModelBean bean = new ModelBean();
        bean.uri = uri;
        String cbUrl;
        if (isInternalNativePageUrl(uri)) {
            bean.uri = uri;
            bean.type = ALINK_TYPE;
            // pt 0 marks a device panel, which isDevicePanel tests. Any other native page gets -1.
            bean.pt = localIsPanel(uri)?0:-1;
        } else if ((cbUrl = convertCbUrl(uri, bean)) != null && cbUrl.trim().length() > 0) {
            bean.uri = uri;
            bean.pt = -1;
        } else if (uri.startsWith(REACT_START)){
            bean.uri = uri;
            bean.type = RN_TYPE;
            bean.pt = -1;
        } else {
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                bean.uri = uri;
                bean.type = H5_TYPE;
                bean.pt = -1;
            }
        }
        return bean;
    }

    private static boolean localIsPanel(String uri) {
        // A URL is a panel when it is the generic H5 device router page or one of the native
        // device pages.
        return isALinkH5DeviceUrl(uri) || isAlinkNativeDeviceUrl(uri);
    }

    public static boolean isValidURL(String url) {
        boolean isValidURL = false;
        // Asks each sub-router in map iteration order and stops at the first one that accepts the
        // URL. With no sub-routers the result is false.
        Map<String, ISubRouter> routers = ArouterConfig.config.getSubRouter();
        if (routers != null && !routers.isEmpty()) {
            Set<Map.Entry<String, ISubRouter>> entries = routers.entrySet();
            for (Map.Entry<String, ISubRouter> entry : entries) {
                ISubRouter router = entry.getValue();
                if (router != null) {
                    isValidURL = router.isValidURL(url);
                }
                if (isValidURL) {
                    break;
                }
            }
        }
        return isValidURL;
    }

    public static Intent generateIntent(Bundle bundle, String url) {
        // The bundle's extras are added only when an Intent was produced; a null bundle is
        // skipped.
        Intent intent = generateIntent(url);
        if (intent != null && bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    /**
     * 通过Url获取到目标Intent
     */
    public static Intent generateIntent(String url) {
        // Returns null both when no RouterResult exists and when the result carries no Intent.
        RouterResult result = getMatchResult(url);
        return result == null ? null : result.intent;
    }

    public static RouterResult getMatchResult(String url) {
        RouterResult result = null;
        // The sub-router registered as "BaseRouter" gets the first chance at the URL.
        ISubRouter baseRouter = ArouterConfig.config.getSubRouter("BaseRouter");
        if (baseRouter != null) {
            result = baseRouter.generateIntent(url);
            if (result != null && result.intent != null) {
                return result;
            }
        }
        // 遍历所有的业务的Router，看谁能够处理
        Map<String, ISubRouter> routers = ArouterConfig.config.getSubRouter();
        if (routers != null && !routers.isEmpty()) {
            Set<Map.Entry<String, ISubRouter>> entries = routers.entrySet();
            // The first result that carries an Intent wins. If none does, the result of the last
            // non-null router is returned, which may be a RouterResult with a null intent.
            for (Map.Entry<String, ISubRouter> entry : entries) {
                ISubRouter router = entry.getValue();
                if (router != null) {
                    result = router.generateIntent(url);
                }
                if (result != null && result.intent != null) {
                    return result;
                }
            }
            return result;
        }
        // Reached only when the sub-router map is null or empty. In that case a BaseRouter result
        // without an Intent is discarded.
        return null;
    }

    /**
     * Copies every query parameter that has a non-empty name into the Intent as a String extra.
     * With duplicate names, the later value overwrites the earlier one.
     */
    public static void prepareIntentArguments(Intent intent, String uri) {
        if (intent == null || TextUtils.isEmpty(uri)) {
            return;
        }

        ALog.i(TAG, "ARouter prepareIntentArguments uri is=" + uri);

        URL urlObj = null;
        try {
            // A parse failure is logged, and the intent is left unchanged.
            urlObj = URL.get(uri);
        } catch (Exception e) {
            ALog.e(TAG, "isAlinkH5DeviceUrl()", e);
        }
        if (urlObj == null) {
            return;
        }

        try {
            Iterator<URL.UrlParameter> it = urlObj.iterator();
            while (it.hasNext()) {
                URL.UrlParameter argUrl = it.next();

                if (argUrl == null) {
                    continue;
                }

                String argName = argUrl.getName();
                if (!TextUtils.isEmpty(argName)) {
                    intent.putExtra(argName, argUrl.getValue());
                    ALog.i(TAG, "ARouter prepareIntentArguments name is=" + argName);
                    ALog.i(TAG, "ARouter prepareIntentArguments getValue is=" + argUrl.getValue());
                }

            }
        } catch (Exception e) {
            ALog.e(TAG, "ARouter prepareIntentArguments()", e);
        }

    }

    /**
     * 获取模板类型
     */
    public final static String getModelFromUrl(String url) {
        // URL.get is called outside any try, so a parse exception reaches the caller, unlike the
        // other methods here.
        URL urlObj = URL.get(url);
        String model = null;
        if (urlObj != null) {
            // Router models are normalised only for the generic H5 device router URL. The model
            // must contain "NETWORKING_ROUTER", the URL must lack homeJsLayoutID, and a version
            // must be present. For example, a version containing "APP2.0" gives
            // "NETWORKING_ROUTER_APP2.0".
            if (ARouterUtil.isALinkH5DeviceUrl(url)) {
                model = urlObj.getParameter("model", null);
                if (!TextUtils.isEmpty(model)
                        && model.contains("NETWORKING_ROUTER")
                        && !urlObj.hasParameter("homeJsLayoutID")) {
                    String version = urlObj.getParameter("version", null);
                    if (!TextUtils.isEmpty(version)) {
                        if (version.contains("APP2.0")) {
                            model = "NETWORKING_ROUTER_APP2.0";
                        } else {
                            model = "NETWORKING_ROUTER";
                        }
                    }
                }
            }
            // Fallback: the path without its first slash. For example, "/a/b" gives "a/b".
            if (TextUtils.isEmpty(model)) {
                model = urlObj.getPath().replaceFirst("/", "");
            }
        }
        return model;
    }

    /*获得去除固定参数外的其它参数（用于添加）*/
    public static String getParamsFromUrl(String url) {
        // Returns the query string, starting with "?", after the three navigation parameters are
        // removed. If the URL cannot be parsed or no parameters remain, it returns an empty
        // string.
        URL urlObj = URL.get(url);
        if (urlObj == null) {
            return "";
        }
        urlObj.removeParameter(ARouterUtil.URL_ARGS_NAVIGATE_URL);
        urlObj.removeParameter(ARouterUtil.URL_ARGS_APK_VERSION_IOS);
        urlObj.removeParameter(ARouterUtil.URL_ARGS_APK_VERSION_ANDROID);
        String withParams = urlObj.toString();
        int startindex = withParams.indexOf("?");
        return startindex != -1 ? withParams.substring(startindex) : "";
    }

    public static boolean isDevicePanel(ModelBean bean) {
        // pt 0 is the device-panel marker set by getNativeModelBean and jointUrl.
        return bean != null && bean.pt == 0;
    }

    /**
     * Builds modelBean.uri from the item's prefix, the item's uri and params, and sets
     * modelBean.type and pt. modelBean must be non-null, and params is expected to be empty or to
     * start with "?".
     */
    public static boolean jointUrl(RouterBean item, ModelBean modelBean, String params) {
        boolean isValid = false;
        if (item != null) {
            String url = "";
            if (RN_TYPE.equalsIgnoreCase(item.type)) {
                url = getPrefixStr(item.prefix) + item.uri;
                modelBean.type = RN_TYPE;
                isValid = true;
            } else if (H5_TYPE.equalsIgnoreCase(item.type)) {
                //pt=0的，一定是设备模板
                if (!TextUtils.isEmpty(item.uri)) {
                    // For a device template (pt 0), the text before the first slash of item.uri is
                    // added as cdnpath. For example, "pkg/index.html" with params "?a=1" gives
                    // "?a=1&cdnpath=pkg", and with empty params gives "?cdnpath=pkg".
                    int index = item.uri.indexOf("/");
                    if (index > 0 && item.pt == 0) {
                        if (!TextUtils.isEmpty(params) && params.contains("?")) {
                            params += "&cdnpath=" + item.uri.substring(0, index);
                        } else {
                            params += "?cdnpath=" + item.uri.substring(0, index);
                        }
                    }
                }

                url = getPrefixStr(item.prefix) + item.uri;
                modelBean.type = H5_TYPE;
                isValid = true;
            } else if (ALINK_TYPE.equalsIgnoreCase(item.type)) {
                url = getPrefixStr(item.prefix) + item.uri;
                modelBean.type = ALINK_TYPE;
                isValid = true;
            }
            // If the URL already has a query, every "?" in params becomes "&", so the two queries
            // join. For example, "x?b=2" plus "?a=1" gives "x?b=2&a=1".
            if (!TextUtils.isEmpty(url) && url.contains("?") && !TextUtils.isEmpty(params)) {
                params = params.replace("?", "&");
                modelBean.uri = url + params;
            } else {
                modelBean.uri = url + params;
            }
            // For device templates, akpt=0 is appended, with "&" or "?" chosen by whether a query
            // already exists.
            if (item.pt == 0) {
                if (!TextUtils.isEmpty(modelBean.uri) && modelBean.uri.contains("?")) {
                    modelBean.uri += "&akpt=" + item.pt;
                } else {
                    modelBean.uri += "?akpt=" + item.pt;
                }
            }
            //实现小二配置的类型和title
            if (item.navcfg != null) {
                // The navcfg type and title are added through URL so that the parameter separators
                // are handled by that class.
                URL setUrl = new URL(modelBean.uri);
                if (!TextUtils.isEmpty(item.navcfg.type)) {
                    setUrl.addParameter("type", item.navcfg.type);
                }
                if (!TextUtils.isEmpty(item.navcfg.title)) {
                    setUrl.addParameter("title", item.navcfg.title);
                }
                modelBean.uri = setUrl.toString();
            }
            modelBean.pt = item.pt;
            // An item of any other type also yields true when its uri is non-empty, even though
            // url stays empty and modelBean.uri is then just params.
            if (!TextUtils.isEmpty(item.uri)) {
                isValid = true;
            }
        }
        return isValid;
    }

    public static String getPrefixStr(String name) {
        // An empty name gives an empty prefix. Otherwise the prefix bound in TargetManager by
        // updateTargetMap or updateTarget is returned.
        return !TextUtils.isEmpty(name) ? TargetManager.getPrefix(name) : "";
    }
}
