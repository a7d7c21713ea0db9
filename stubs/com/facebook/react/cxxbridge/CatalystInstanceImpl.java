// Stand-in for React Native (runs no JS): the catalyst instance. It holds the native modules,
// and records every call into JS and every script loaded, so that the side that plays JS can
// read what native sent (getJSCalls, getLoadedScripts).
package com.facebook.react.cxxbridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ExecutorToken;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.WritableNativeArray;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatalystInstanceImpl implements CatalystInstance {

    // One call into JS: module, method and arguments.
    public static final class JSCall {
        public final String module;
        public final String method;
        public final WritableNativeArray args;

        JSCall(String module, String method, WritableNativeArray args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }

    private final ExecutorToken mMainExecutorToken = new ExecutorToken();
    private final Map<Class<? extends NativeModule>, NativeModule> nativeModules;
    private final List<JSCall> jsCalls = new CopyOnWriteArrayList<>();
    private final List<String> loadedScripts = new CopyOnWriteArrayList<>();
    private final List<NotThreadSafeBridgeIdleDebugListener> bridgeIdleListeners = new CopyOnWriteArrayList<>();
    private volatile boolean destroyed;

    public CatalystInstanceImpl(Map<Class<? extends NativeModule>, NativeModule> nativeModules) {
        this.nativeModules = new LinkedHashMap<>(nativeModules);
    }

    // Calls initialize() of every native module, in the order they were registered.
    public void initialize() {
        for (NativeModule module : nativeModules.values()) {
            module.initialize();
        }
    }

    @Override
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        for (NativeModule module : nativeModules.values()) {
            module.onCatalystInstanceDestroy();
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        NativeModule module = nativeModules.get(nativeModuleInterface);
        if (module == null) {
            for (NativeModule candidate : nativeModules.values()) {
                if (nativeModuleInterface.isInstance(candidate)) {
                    module = candidate;
                    break;
                }
            }
        }
        // A module that is not registered gives null here; React Native's registry throws instead.
        return nativeModuleInterface.cast(module);
    }

    @Override
    public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
        bridgeIdleListeners.add(listener);
    }

    /**
     * Records the call. The bridge goes busy and, with no JS to run it, idle again at once. A
     * destroyed instance takes no calls.
     */
    @Override
    public void callFunction(ExecutorToken executorToken, String module, String method, WritableNativeArray arguments) {
        if (destroyed) {
            return;
        }
        jsCalls.add(new JSCall(module, method, arguments));
        for (NotThreadSafeBridgeIdleDebugListener listener : bridgeIdleListeners) {
            listener.onTransitionToBridgeBusy();
        }
        for (NotThreadSafeBridgeIdleDebugListener listener : bridgeIdleListeners) {
            listener.onTransitionToBridgeIdle();
        }
    }

    /**
     * Each method call on the returned object is recorded as callFunction(module = the interface's
     * simple name, method, Arguments.fromJavaArgs(args)).
     */
    @Override
    public <T> T getJSModule(final Class<T> jsInterface) {
        final String moduleName = jsInterface.getSimpleName();
        // A new proxy is made on every call; React Native keeps one per interface.
        Object proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object self, Method method, Object[] args) {
                        if (method.getDeclaringClass() == Object.class) {
                            switch (method.getName()) {
                                case "equals":
                                    return self == args[0];
                                case "hashCode":
                                    return System.identityHashCode(self);
                                default:
                                    return "JSModule " + moduleName;
                            }
                        }
                        callFunction(mMainExecutorToken, moduleName, method.getName(),
                                Arguments.fromJavaArgs(args == null ? new Object[0] : args));
                        return null;
                    }
                });
        return jsInterface.cast(proxy);
    }

    // Called by JSBundleLoader once the file is known to exist.
    void loadScriptFromFile(String fileName) {
        loadedScripts.add(fileName);
    }

    // Test reader: every call into JS so far, oldest first.
    public List<JSCall> getJSCalls() {
        return new ArrayList<>(jsCalls);
    }

    // Test reader: the path of every script loaded so far, oldest first.
    public List<String> getLoadedScripts() {
        return new ArrayList<>(loadedScripts);
    }
}
