package com.aliyun.alink.alirn.rnpackage.alinkcore.javascriptmodules.bone;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

/**
 * JS module of the base bundle: native tells it about business bundle loads
 * ("loadStart", "loadEnd", "loadReused").
 */
public interface BoneBootStrap extends JavaScriptModule {
    /**
     * event is one of the names above; params describe that bundle load.
     */
    void emit(String event, WritableMap params);
}
