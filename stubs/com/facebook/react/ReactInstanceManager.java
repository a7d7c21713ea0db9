// Stand-in for React Native (runs no JS): owns one instance. createReactContextInBackground
// builds its context and native modules and "loads" the bundle file (the path is recorded, no JS
// runs); the host lifecycle, back press and activity results are passed on to the context.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.cxxbridge.CatalystInstanceImpl;
import com.facebook.react.cxxbridge.JSBundleLoader;
import com.facebook.react.devsupport.NativeModuleCallExceptionHandlerProvider;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    public static Builder builder() {
        return new Builder();
    }

    private final Application application;
    private final String jsBundleFile;
    private final NativeModuleCallExceptionHandler nativeModuleCallExceptionHandler;
    private final List<LazyReactPackage> packages;
    private final List<ReactInstanceEventListener> reactInstanceEventListeners = new CopyOnWriteArrayList<>();
    private final List<ReactRootView> attachedRootViews = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile LifecycleState lifecycleState;
    private volatile ReactApplicationContext currentReactContext;
    private volatile boolean hasStartedCreatingInitialContext;
    private Activity currentActivity;
    private DefaultHardwareBackBtnHandler defaultBackButtonImpl;

    private ReactInstanceManager(Builder builder) {
        this.application = builder.application;
        this.jsBundleFile = builder.jsBundleFile;
        this.nativeModuleCallExceptionHandler = builder.nativeModuleCallExceptionHandler;
        this.lifecycleState = builder.initialLifecycleState;
        this.packages = new ArrayList<>(builder.packages);
    }

    /**
     * Builds the context on the calling thread (there is no JS thread to wait for): the
     * UIManagerModule and every package's native modules, made by their ModuleSpec providers, the
     * bundle file loaded into the catalyst instance, then each module initialized. A bundle that
     * cannot be loaded goes to the exception handler and no context is made. The listeners are
     * told on the main looper. Only the first call does anything.
     */
    public void createReactContextInBackground() {
        // A second call just returns in this stub; React Native throws on it.
        if (hasStartedCreatingInitialContext) {
            return;
        }
        hasStartedCreatingInitialContext = true;

        final ReactApplicationContext reactContext = new ReactApplicationContext(application);
        Map<Class<? extends NativeModule>, NativeModule> modules = new LinkedHashMap<>();
        modules.put(UIManagerModule.class, new UIManagerModule(reactContext));
        for (LazyReactPackage reactPackage : packages) {
            for (ModuleSpec spec : reactPackage.getNativeModules(reactContext)) {
                modules.put(spec.getType(), spec.getProvider().get());
            }
        }
        CatalystInstanceImpl catalystInstance = new CatalystInstanceImpl(modules);
        reactContext.initializeWithInstance(catalystInstance);

        try {
            JSBundleLoader.createFileLoader(jsBundleFile).loadScript(catalystInstance);
        } catch (RuntimeException e) {
            handleException(e);
            return;
        }

        catalystInstance.initialize();
        currentReactContext = reactContext;
        if (lifecycleState == LifecycleState.RESUMED) {
            reactContext.onHostResume(currentActivity);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ReactInstanceEventListener listener : reactInstanceEventListeners) {
                    listener.onReactContextInitialized(reactContext);
                }
            }
        });
    }

    // The builder's handler, else the process default; with neither the exception is thrown.
    private void handleException(RuntimeException e) {
        NativeModuleCallExceptionHandler handler = nativeModuleCallExceptionHandler;
        if (handler == null) {
            handler = NativeModuleCallExceptionHandlerProvider.getDefaultNativeModuleCallExceptionHandler();
        }
        if (handler == null) {
            throw e;
        }
        handler.handleException(e);
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        reactInstanceEventListeners.add(listener);
    }

    // The host is in front: its activity becomes the current one and its back handler is used.
    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        this.currentActivity = activity;
        this.defaultBackButtonImpl = defaultBackButtonImpl;
        if (lifecycleState != LifecycleState.RESUMED) {
            lifecycleState = LifecycleState.RESUMED;
            ReactContext reactContext = currentReactContext;
            if (reactContext != null) {
                reactContext.onHostResume(activity);
            }
        }
    }

    // A resumed host moves to BEFORE_RESUME.
    public void onHostPause() {
        defaultBackButtonImpl = null;
        if (lifecycleState == LifecycleState.RESUMED) {
            lifecycleState = LifecycleState.BEFORE_RESUME;
            ReactContext reactContext = currentReactContext;
            if (reactContext != null) {
                reactContext.onHostPause();
            }
        }
    }

    // Pauses a resumed host first; then the host is gone (BEFORE_CREATE).
    public void onHostDestroy() {
        onHostPause();
        if (lifecycleState == LifecycleState.BEFORE_RESUME) {
            lifecycleState = LifecycleState.BEFORE_CREATE;
            ReactContext reactContext = currentReactContext;
            if (reactContext != null) {
                reactContext.onHostDestroy();
            }
        }
        currentActivity = null;
    }

    // No JS takes the back press, so the default handler given to onHostResume does.
    public void onBackPressed() {
        DefaultHardwareBackBtnHandler handler = defaultBackButtonImpl;
        if (handler != null) {
            handler.invokeDefaultOnBackPressed();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ReactContext reactContext = currentReactContext;
        if (reactContext != null) {
            reactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Ends the host lifecycle, detaches every root view and destroys the context: each native
     * module gets onCatalystInstanceDestroy and the context is no longer active.
     */
    public void destroy() {
        onHostDestroy();
        attachedRootViews.clear();
        ReactApplicationContext reactContext = currentReactContext;
        currentReactContext = null;
        if (reactContext != null) {
            reactContext.destroy();
        }
    }

    // Called by ReactRootView.startReactApplication; starts building the context if no one has.
    void attachRootView(ReactRootView rootView) {
        if (!attachedRootViews.contains(rootView)) {
            attachedRootViews.add(rootView);
        }
        if (!hasStartedCreatingInitialContext) {
            createReactContextInBackground();
        }
    }

    public void detachRootView(ReactRootView rootView) {
        attachedRootViews.remove(rootView);
    }

    public static class Builder {
        private final List<LazyReactPackage> packages = new ArrayList<>();
        private Application application;
        private String jsBundleFile;
        private String jsMainModuleName;
        private boolean useDeveloperSupport;
        private NativeModuleCallExceptionHandler nativeModuleCallExceptionHandler;
        private LifecycleState initialLifecycleState = LifecycleState.BEFORE_CREATE;

        private Builder() {
        }

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        // Kept by the builder only: the stand-in has no developer support.
        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            this.useDeveloperSupport = useDeveloperSupport;
            return this;
        }

        public Builder setJSBundleFile(String jsBundleFile) {
            this.jsBundleFile = jsBundleFile;
            return this;
        }

        // Kept by the builder only: it names the bundle on a development server, which is not used.
        public Builder setJSMainModuleName(String jsMainModuleName) {
            this.jsMainModuleName = jsMainModuleName;
            return this;
        }

        public Builder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
            this.nativeModuleCallExceptionHandler = handler;
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
            this.initialLifecycleState = initialLifecycleState;
            return this;
        }

        public Builder addPackage(LazyReactPackage reactPackage) {
            packages.add(reactPackage);
            return this;
        }

        /**
         * Checks nothing here; React Native's build throws when no application was set.
         */
        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }
}
