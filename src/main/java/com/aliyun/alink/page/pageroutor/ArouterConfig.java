/*
 * Holds the router settings in one shared static instance. These are the environment, RN version
 * and app key strings, written by ARouter.init and setBoneAppKey, and a log switch that starts off
 * and can only be turned on. It also keeps a name-keyed map of sub-routers.
 */
package com.aliyun.alink.page.pageroutor;

import java.util.HashMap;
import java.util.Map;

/**
 * arouter配置类
 */
public class ArouterConfig {

    public static ArouterConfig config = new ArouterConfig();
    /**
     * 环境配置
     */
    public String boneEnv;
    /**
     * RN版本适配
     */
    public String rnVersion;
    /**
     * Appkey
     */
    public String boneAppKey;

    /**
     * 自定义路由策略map
     */
    private Map<String,ISubRouter> subRouters = new HashMap<>();

    /**
     * ARouter日志开关
     */
    private boolean logEnabled = false;

    public void openLog(){
        this.logEnabled = true;
    }

    public boolean isLog(){
        return this.logEnabled;
    }

    /**
     * Registering under a name that is already in use replaces the earlier router, because the map
     * keeps one entry per key.
     */
    public void registerSubRouter(String name,ISubRouter impl){
        subRouters.put(name,impl);
    }

    public void unRegisterSubRouter(String name){
        subRouters.remove(name);
    }
    public Map<String,ISubRouter> getSubRouter (){
        return subRouters;
    }

    /**
     * An empty map gives null, the same as an unknown name.
     */
    public ISubRouter getSubRouter(String name){
        if(subRouters != null && !subRouters.isEmpty()){
            return subRouters.get(name);
        }
        return null;
    }
}
