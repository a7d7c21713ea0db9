/*
 * Forwards React Native's default back-press request to the RNContainer's backBtnHandler, which is
 * read again on each press. When that field is null, the press is ignored.
 */
package com.aliyun.alink.sdk.alirn;

import com.aliyun.alink.alirn.RNContainer;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ContainerBackHandler implements DefaultHardwareBackBtnHandler {
    final RNContainer container;

    public ContainerBackHandler(RNContainer container) {
        this.container = container;
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        if(container.backBtnHandler!=null){
            container.backBtnHandler.invokeDefaultOnBackPressed();
        }
    }
}
