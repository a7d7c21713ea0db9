/*
 * Saves a debug server as "host:port" under the key debug_http_host in the app's default
 * SharedPreferences, writing synchronously with commit; for example, host devhost and port 8081
 * store devhost:8081.
 */
package com.aliyun.alink.sdk.alirn;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DebugHostStore {

    public static void saveDebugHost(Context context,String addr,int port){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("debug_http_host", addr + ":" + port);
        editor.commit();
    }

}
