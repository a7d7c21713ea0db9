package com.aliyun.alink.sdk.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;
import com.aliyun.alink.sdk.jsbridge.methodexport.MethodExported;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Native side of RCTBoneBridge: runs JS calls on the registered plugins. Each bridge keeps its own
 * plugin instances, made on first use.
 */
public class BoneBridgeNative {

    static final String TAG = "BoneBridgeNative";

    /**
     * The code BoneBridge already uses for a call it cannot make.
     */
    static final String INVOKE_UNKNOW_CODE = "4201";
    static final String INVOKE_UNKNOW = "INVOKE_UNKNOW";

    /**
     * What convert gives for an argument that does not fit the parameter type.
     */
    static final Object NO_FIT = new Object();

    final Context context;
    final IJSBridge jsBridge;

    /**
     * Instances made so far, by module name, in the order they were made.
     */
    final Map<String, BaseBonePlugin> plugins = new LinkedHashMap<>();

    /**
     * Whether the host was last resumed (not paused or destroyed since): a plugin made then
     * starts resumed.
     */
    volatile boolean resumed;

    public BoneBridgeNative(Context context, IJSBridge jsBridge) {
        this.context = context;
        this.jsBridge = jsBridge;
    }

    /**
     * Calls the exported method of module named method with args (as ReactJsonConverter gives
     * them) and callback last. An unknown module or method, arguments that fit no exported method,
     * or an exception thrown by the method fail the callback with 4201 / INVOKE_UNKNOW.
     */
    public void call(String module, String method, Object[] args, BoneCallback callback) {
        BaseBonePlugin plugin = getPlugin(module);
        if (plugin == null) {
            Log.e(TAG, "unknown module: " + module);
            callback.failed(INVOKE_UNKNOW_CODE, INVOKE_UNKNOW);
            return;
        }

        // getMethods gives public methods, inherited ones included, in no set order. When two
        // overloads both fit the arguments, whichever comes first is called.
        for (Method m : plugin.getClass().getMethods()) {
            if (!isExported(m, method, args.length)) {
                continue;
            }
            Object[] params = toParams(m.getParameterTypes(), args, callback);
            if (params == null) {
                // The arguments do not fit this overload, so the next method with the same name
                // and count is tried.
                continue;
            }
            try {
                m.invoke(plugin, params);
            } catch (InvocationTargetException e) {
                // The method's own exception is the cause; logging only the wrapper would hide it.
                Log.e(TAG, "exception in " + module + "." + method, e.getCause());
                callback.failed(INVOKE_UNKNOW_CODE, INVOKE_UNKNOW);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "can not call " + module + "." + method, e);
                callback.failed(INVOKE_UNKNOW_CODE, INVOKE_UNKNOW);
            }
            // At most one method is invoked per call, whether it returned or threw.
            return;
        }

        Log.e(TAG, "no method " + module + "." + method + " for " + args.length + " argument(s) of these types");
        callback.failed(INVOKE_UNKNOW_CODE, INVOKE_UNKNOW);
    }

    public void dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Iterates a copy, so the lock is not held while plugins run and a plugin made during the
        // loop does not disturb it.
        for (BaseBonePlugin plugin : instances()) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void dispatchOnResume() {
        // Set before the loop, so a plugin made from this point on gets its onResume in getPlugin.
        resumed = true;
        for (BaseBonePlugin plugin : instances()) {
            plugin.onResume();
        }
    }

    public void dispatchOnPause() {
        resumed = false;
        for (BaseBonePlugin plugin : instances()) {
            plugin.onPause();
        }
    }

    public void dispatchOnDestroy() {
        resumed = false;
        for (BaseBonePlugin plugin : instances()) {
            plugin.onDestroy();
        }
    }

    /**
     * Destroys every instance and forgets them; a later call makes new ones.
     */
    public void destroy() {
        // The copy is taken and the map cleared before destroying. Plugins are then destroyed
        // outside the lock, and a getPlugin that runs meanwhile makes a fresh instance instead of
        // returning a destroyed one.
        List<BaseBonePlugin> list = instances();
        synchronized (plugins) {
            plugins.clear();
        }
        for (BaseBonePlugin plugin : list) {
            plugin.destroy();
        }
    }

    /**
     * The instance for module, made and initialized on first use (and resumed while the host is);
     * null when no class is registered under that name or it cannot be made.
     */
    BaseBonePlugin getPlugin(String module) {
        // The whole look-up-or-make runs under the lock, so two first calls for one module at the
        // same time make only one instance.
        synchronized (plugins) {
            BaseBonePlugin plugin = plugins.get(module);
            if (plugin != null) {
                return plugin;
            }
            Class<? extends BaseBonePlugin> pluginClass = BonePluginRegistry.getPluginClass(module);
            if (pluginClass == null) {
                return null;
            }
            try {
                // Needs a public no-argument constructor. Any failure to make the instance,
                // including an exception from the constructor, is logged and treated like an
                // unknown module.
                plugin = pluginClass.newInstance();
            } catch (Exception e) {
                Log.e(TAG, "can not make plugin " + module, e);
                return null;
            }
            // Initialized, and resumed if needed, before it is stored, so no caller ever gets an
            // instance that has not been set up.
            plugin.onInitialize(context, jsBridge);
            if (resumed) {
                plugin.onResume();
            }
            plugins.put(module, plugin);
            return plugin;
        }
    }

    List<BaseBonePlugin> instances() {
        synchronized (plugins) {
            return new ArrayList<>(plugins.values());
        }
    }

    /**
     * An exported method named name (its Java name or the annotation's name) taking argCount JS
     * arguments and a BoneCallback last.
     */
    static boolean isExported(Method m, String name, int argCount) {
        MethodExported exported = m.getAnnotation(MethodExported.class);
        if (exported == null) {
            return false;
        }
        // The Java name always matches, even when the annotation gives another name.
        boolean named = m.getName().equals(name)
                || (!TextUtils.isEmpty(exported.name()) && exported.name().equals(name));
        Class<?>[] types = m.getParameterTypes();
        // Example: foo(String, JSONObject, BoneCallback) matches a call with 2 JS arguments. The
        // length check comes first, so types[argCount] is always in range.
        return named && types.length == argCount + 1 && types[argCount] == BoneCallback.class;
    }

    /**
     * The arguments converted to types, callback last; null when one does not fit.
     */
    static Object[] toParams(Class<?>[] types, Object[] args, BoneCallback callback) {
        // params is one longer than args; isExported has already checked that types.length ==
        // args.length + 1.
        Object[] params = new Object[types.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = convert(args[i], types[i]);
            // Compared by identity with NO_FIT, not with null, because null is a valid result for
            // a non-primitive parameter.
            if (params[i] == NO_FIT) {
                return null;
            }
        }
        params[args.length] = callback;
        return params;
    }

    /**
     * Converts one JS argument to type, or gives NO_FIT: null fits any non-primitive type, and a
     * value fits a type it is an instance of (String, JSONObject, JSONArray, Boolean, Object...).
     * Nothing else fits (e.g. no number for a String); the plugins take no number parameters.
     */
    static Object convert(Object arg, Class<?> type) {
        if (arg == null) {
            // isInstance is false for every primitive type, so a boolean or int parameter takes
            // neither null nor a boxed value; only wrapper types such as Boolean fit.
            return type.isPrimitive() ? NO_FIT : null;
        }
        return type.isInstance(arg) ? arg : NO_FIT;
    }
}
