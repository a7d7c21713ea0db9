/*
 * Checks that DebugHostStore.saveDebugHost stores host and port in the application's default
 * shared preferences. Reading with a null default means a missing key fails the assertion instead
 * of matching a fallback.
 */
package com.aliyun.alink.sdk.alirn;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebugHostStoreTest {

    // The debug host is kept as "addr:port" under debug_http_host in the default prefs.
    @Test
    public void savesDebugHostInDefaultPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        DebugHostStore.saveDebugHost(app, "192.168.1.20", 8081);
        assertEquals("192.168.1.20:8081", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("debug_http_host", null));
    }
}
