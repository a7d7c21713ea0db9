package com.aliyun.alink.page.pageroutor;

import com.aliyun.alink.page.pageroutor.bean.RouterBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static registry of the router's URL prefixes (by prefix name), its targets (by model name, from
 * the router config) and the built-in native page targets (by page URL).
 */
public class TargetManager {

    private static Map<String, String> prefixMap = new HashMap<>();
    private static Map<String, RouterBean> targetMap = new HashMap<>();
    // Insertion order is kept: NativeRouter takes the first inner target whose URL matches.
    private static Map<String, RouterBean> innerTargetMap = new LinkedHashMap<>();

    /**
     * Binding an existing name replaces its prefix.
     */
    public static void bindPrefix(String name, String urlPrefix) {
        prefixMap.put(name, urlPrefix);
    }

    /**
     * @return the URL prefix bound to the name, or null when none is bound
     */
    public static String getPrefix(String name) {
        return prefixMap.get(name);
    }

    /**
     * A model bound twice keeps only the last target.
     */
    public static void bindTarget(String model, RouterBean target) {
        targetMap.put(model, target);
    }

    public static RouterBean getTarget(String model) {
        return targetMap.get(model);
    }

    /**
     * Rebinding a URL replaces its target but keeps its first place in the iteration order, since
     * LinkedHashMap ignores re-insertion.
     */
    public static void bindInnerTarget(String url, RouterBean target) {
        innerTargetMap.put(url, target);
    }

    /**
     * The live map of built-in page targets, keyed by page URL.
     */
    public static Map<String, RouterBean> getInnerTargetMap() {
        return innerTargetMap;
    }

    /**
     * True while no model target is bound (the built-in page targets do not count).
     */
    public static boolean isTargetEmpty() {
        // innerTargetMap is not checked, so this is true even when built-in targets exist.
        return targetMap.isEmpty();
    }
}
