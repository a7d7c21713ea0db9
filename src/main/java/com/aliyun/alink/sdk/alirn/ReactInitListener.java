/*
 * Finishes attaching a React instance to an RNContainer once its React context is ready. If the
 * container was destroyed meanwhile, the root view is detached and the manager destroyed.
 * Otherwise the BoneBridge module gets the container as its reload handler and appear events are
 * emitted for the flags already set. Then the new view and manager replace the container's current
 * ones and loading is marked Done. When the container has already appeared inside an Activity, the
 * manager is resumed as well.
 */
package com.aliyun.alink.sdk.alirn;

import android.app.Activity;

import com.aliyun.alink.alirn.RNContainer;
import com.aliyun.alink.alirn.launch.LoadingStatus;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone.BoneBridge;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;

public class ReactInitListener implements ReactInstanceManager.ReactInstanceEventListener {

    final RNContainer container;
    final ReactInstanceManager instanceManager;
    final ReactRootView rootView;

    public ReactInitListener(RNContainer container, ReactInstanceManager instanceManager, ReactRootView rootView) {
        this.container = container;
        this.instanceManager = instanceManager;
        this.rootView = rootView;
    }

    @Override
    public void onReactContextInitialized(ReactContext reactContext) {
        if (container.destroyed) {
            //页面销毁， 停止加载
            instanceManager.detachRootView(rootView);
            instanceManager.destroy();
            return;
        }
        // 设置reload
        if (reactContext != null) {
            BoneBridge bridge = reactContext.getNativeModule(BoneBridge.class);
            if (bridge != null) {
                bridge.setReloadHandler(container);
            }
        }
        // reactContext初始化好了, 发送bone生命周期
        if (container.willAppear) {
            container.emitBoneEvent("BoneWillAppear", null);
        }
        if (container.didAppear) {
            container.emitBoneEvent("BoneDidAppear", null);
        }
        if (container.reactInstanceManager != null) {
            // Reference comparison: if the container already holds this very context, the view,
            // manager and status below are left as they are, though the events above were still
            // sent.
            if (container.reactInstanceManager.getCurrentReactContext() == reactContext) {
                // 同一个context已经加载过, 不再处理
                return;
            }
        }
        container.reactRootView = rootView;
        container.reactInstanceManager = instanceManager;
        container.pendingInstance = null;
        container.setLoadingStatus(LoadingStatus.Done);
        //hostResume
        if (container.didAppear && container.reactInstanceManager != null) {
            // onHostResume needs an Activity, so for any other context the resume is skipped.
            if (container.getContext() instanceof Activity) {
                container.reactInstanceManager.onHostResume((Activity) container.getContext(), container.backBtnHandler);
            }
        }
    }
}
