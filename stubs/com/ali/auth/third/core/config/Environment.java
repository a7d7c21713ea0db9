// Stand-in for the Taobao sign-in SDK's server environment.
package com.ali.auth.third.core.config;

public enum Environment {
    ONLINE,
    PRE,
    TEST
}
