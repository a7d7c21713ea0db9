/*
 * Completes the builder's future with the manager once its React context is initialized, which
 * unblocks build as it waits in future.get. The context argument is ignored; build reads the
 * current context back from the manager.
 */
package com.aliyun.alink.sdk.alirn;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.futures.SimpleSettableFuture;

class InitializedListener implements ReactInstanceManager.ReactInstanceEventListener {
    final ReactInstanceWrapper.Builder builder;
    final SimpleSettableFuture future;
    final ReactInstanceManager manager;

    InitializedListener(ReactInstanceWrapper.Builder builder, SimpleSettableFuture future, ReactInstanceManager readyReactInstanceManager) {
        this.builder = builder;
        this.future = future;
        this.manager = readyReactInstanceManager;
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
        future.set(manager);
    }
}
