/*
 * Exercises ARouterUtil's static rules: joining a router entry onto a bound prefix to make a page
 * URI, reading a model name out of a router URL, turning a page's navUrl into a jump target,
 * deciding which URLs are supported or native, and picking page URLs by layout. Each assertion
 * pairs an input with its output, so each one is also a worked example of a rule. The jointUrl
 * cases need TargetManager.bindPrefix to run first, because a RouterBean names its prefix only by
 * key.
 */
package com.aliyun.alink.page.pageroutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.page.pageroutor.bean.ModelBean;
import com.aliyun.alink.page.pageroutor.bean.RouterBean;
import com.aliyun.alink.page.pageroutor.url.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The router's rules (the app's start set app version 1.0.0).
 */
@RunWith(RobolectricTestRunner.class)
public class ARouterUtilTest {

    /**
     * Gives jointUrl a fresh ModelBean and asserts that its boolean result equals valid. The bean
     * is returned either way, so a caller can check the fields jointUrl filled or check only the
     * result.
     */
    private static ModelBean joint(RouterBean item, String params, boolean valid) {
        ModelBean bean = new ModelBean();
        assertEquals(valid, ARouterUtil.jointUrl(item, bean, params));
        return bean;
    }

    @Test
    public void jointUrlByType() {
        // Key "t" maps to a plain directory and key "q" to a prefix that already has a query, so
        // the joins below cover both the "?" case and the "&" case.
        TargetManager.bindPrefix("t", "https://cdn.example/t/");
        TargetManager.bindPrefix("q", "https://cdn.example/page?v=1");

        // Worked: the prefix for "t" plus uri "a/index.js" gives the path, the caller's "?x=1"
        // follows, and pt 0 adds "&akpt=0" last.
        ModelBean rn = joint(new RouterBean("a/index.js", "RN", "t", 0), "?x=1", true);
        assertEquals("https://cdn.example/t/a/index.js?x=1&akpt=0", rn.uri);
        assertEquals("RN", rn.type);
        assertEquals(0, rn.pt);
        // An H5 panel gets its uri's directory as cdnpath.
        ModelBean h5 = joint(new RouterBean("pkg/index.html", "h5", "t", 0), "", true);
        // The lower-case "h5" comes back as "H5". With empty params, cdnpath=pkg opens the query
        // and akpt=0 follows.
        assertEquals("https://cdn.example/t/pkg/index.html?cdnpath=pkg&akpt=0", h5.uri);
        assertEquals("H5", h5.type);
        // A prefix with a query: the caller's params join with "&"; no akpt off a panel.
        ModelBean alink = joint(new RouterBean("", "ALINK", "q", -1), "?x=1", true);
        // The uri is empty, so the prefix stands alone. The caller's leading "?" becomes "&"
        // because the prefix already has "?v=1", and pt -1 adds no akpt.
        assertEquals("https://cdn.example/page?v=1&x=1", alink.uri);
        assertEquals("ALINK", alink.type);
        // OTHER is not a type jointUrl handles, so it returns false.
        joint(new RouterBean("", "OTHER", "t", -1), "", false);

        // navcfg as a router config carries it: type and title become parameters.
        RouterBean withNav = JSON.parseObject("{\"type\":\"RN\",\"prefix\":\"t\",\"uri\":\"a/index.js\","
                + "\"pt\":0,\"navcfg\":{\"type\":\"web\",\"title\":\"My light\"}}", RouterBean.class);
        // The result is parsed with URL so the assertions do not depend on parameter order; the
        // path holds only the prefix's path plus the uri.
        URL url = URL.get(joint(withNav, "", true).uri);
        assertEquals("/t/a/index.js", url.getPath());
        assertEquals("0", url.getParameter("akpt", null));
        assertEquals("web", url.getParameter("type", null));
        assertEquals("My light", url.getParameter("title", null));
    }

    @Test
    public void getModelFromUrl() {
        String router = "https://api.alink.aliyun.com/common/router?model=ALINK_NETWORKING_ROUTER_X";
        // The same router URL gives different results for different versions: APP2.0.1 on this
        // host gives NETWORKING_ROUTER_APP2.0, version 1.0 on the other host gives
        // NETWORKING_ROUTER, and adding homeJsLayoutID leaves the model parameter as it was.
        assertEquals("NETWORKING_ROUTER_APP2.0", ARouterUtil.getModelFromUrl(router + "&version=APP2.0.1"));
        assertEquals("NETWORKING_ROUTER",
                ARouterUtil.getModelFromUrl(router.replace("api.alink.aliyun.com", "open.aliplus.com") + "&version=1.0"));
        assertEquals("ALINK_NETWORKING_ROUTER_X",
                ARouterUtil.getModelFromUrl(router + "&version=APP2.0&homeJsLayoutID=3"));
        // The model parameter is found even when it is not first in the query.
        assertEquals("OPPLE_LIGHT",
                ARouterUtil.getModelFromUrl("https://api.alink.aliyun.com/common/router?pt=0&model=OPPLE_LIGHT"));
        // Elsewhere the model is the path.
        assertEquals("X.home", ARouterUtil.getModelFromUrl("p.aliplus.com/X.home?model=Y"));
        // On the router host with no model parameter, the result also falls back to the path,
        // without the leading slash.
        assertEquals("common/router", ARouterUtil.getModelFromUrl("https://api.alink.aliyun.com/common/router?pt=0"));
    }

    @Test
    public void convertCbUrlFollowsNavUrlForThisAppVersion() {
        // Worked: navUrl is URL-decoded into the jump target, the page's other parameter a=1 is
        // carried onto it, and navUrl and androidVer are dropped. androidVer 0.9.0 and 1.0.0 both
        // jump, which matches app version 1.0.0.
        String page = "https://h5.example/p.html?a=1&navUrl=";
        assertEquals("alink://local/timing.html?a=1",
                ARouterUtil.convertCbUrl(page + "alink%3A%2F%2Flocal%2Ftiming.html&androidVer=0.9.0"));
        assertEquals("react://bundle/page?a=1",
                ARouterUtil.convertCbUrl(page + "react%3A%2F%2Fbundle%2Fpage&androidVer=1.0.0"));
        // A newer androidVer, none at all, or a target that is neither native nor react: no jump.
        assertNull(ARouterUtil.convertCbUrl(page + "alink%3A%2F%2Flocal%2Ftiming.html&androidVer=1.0.1"));
        assertNull(ARouterUtil.convertCbUrl(page + "alink%3A%2F%2Flocal%2Ftiming.html"));
        assertNull(ARouterUtil.convertCbUrl(page + "https%3A%2F%2Fcdn.example%2Fx&androidVer=0.1.0"));
    }

    @Test
    public void supportAndNativePageUrls() {
        // Accepted: the react and alink schemes, one more custom scheme, and the named domain or
        // its subdomains, even with a port. Refused: a host that only ends in the same letters,
        // and the same name under another top-level domain.
        assertTrue(ARouterUtil.supportUrl("react://bundle/page"));
        assertTrue(ARouterUtil.supportUrl("alink://local/scan.html"));
        assertTrue(ARouterUtil.supportUrl("https://m.taobao.com:8080/item?id=1"));
        assertTrue(ARouterUtil.supportUrl("taobao://item?id=1"));
        assertFalse(ARouterUtil.supportUrl("https://nottaobao.com/item"));
        assertFalse(ARouterUtil.supportUrl("https://cdn.example/x"));
        assertFalse(ARouterUtil.supportUrl("https://m.taobao.co/item"));

        // Local alink pages count as internal native pages, and so does one fixed page on another
        // host, even with a query. A router .home address and an ordinary https page do not.
        assertTrue(ARouterUtil.isInternalNativePageUrl("alink://local/timing.html?from=x"));
        assertTrue(ARouterUtil.isInternalNativePageUrl("https://act.yun.taobao.com/market/yunos/alink_nav_ota.php?uuid=1"));
        assertFalse(ARouterUtil.isInternalNativePageUrl("p.aliplus.com/X.home"));
        assertFalse(ARouterUtil.isInternalNativePageUrl("https://cdn.example/x"));
    }

    @Test
    public void aLinkH5UrlIsAliyunOrItsSubdomain() {
        // A subdomain of the accepted domain passes; a host that only ends in its letters does
        // not.
        assertTrue(ARouterUtil.isALinkH5Url("https://api.alink.aliyun.com/x"));
        assertFalse(ARouterUtil.isALinkH5Url("https://notaliyun.com/x"));
    }

    @Test
    public void layoutLookups() {
        // The device lookup accepts a null second argument and falls back to the H5 page URL for
        // an unknown layout. The normal lookup has no entry for a device layout such as router_3.0
        // and returns null.
        assertEquals(ARouterUtil.PAGE_URL_DEVICE_ROUTER3, ARouterUtil.getDevicePageUrlByLayout("router_3.0", "2"));
        assertEquals(ARouterUtil.PAGE_URL_DEVICE_H5, ARouterUtil.getDevicePageUrlByLayout("unknown", null));
        assertEquals(ARouterUtil.PAGE_URL_OTA, ARouterUtil.getNormalPageUrlByLayout("ota", null));
        assertNull(ARouterUtil.getNormalPageUrlByLayout("router_3.0", null));
    }
}
