/*
 * Builds the React Native launch properties: a fixed runtime name and version, the SDK version
 * given at construction, and both environments. The environments are read from RNGlobalConfig on
 * each create call, and the CDN one is stored under the key "cndEnv".
 */
package com.aliyun.alink.sdk.bonekit;

import android.os.Bundle;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.alirn.launch.LaunchOptionsFactory;

final class SdkLaunchOptions implements LaunchOptionsFactory {

    final String sdkVersion;

    SdkLaunchOptions(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    @Override
    public Bundle create() {
        Bundle bundle = new Bundle(5);
        bundle.putString("runtime", "BoneReactNative");
        bundle.putString("runtimeVersion", "2.0.0");
        bundle.putString("sdkVersion", sdkVersion);
        bundle.putString("cndEnv", RNGlobalConfig.cdnEnv);
        bundle.putString("serverEnv", RNGlobalConfig.serverEnv);
        return bundle;
    }

}
