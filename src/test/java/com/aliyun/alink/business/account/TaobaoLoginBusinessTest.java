/*
 * Tests the login adaptor plugged into the login business singleton, with the sign-in SDK's
 * results delivered on the main looper. setUp initializes the adaptor as the app's start does,
 * installs it with setLoginAdaptor, and signs out, so every test starts signed out. Each callback
 * is collected by Results and checked only after the looper is idled.
 */
package com.aliyun.alink.business.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.core.config.Environment;
import com.ali.auth.third.login.LoginService;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaobaoLoginBusinessTest {

    Application app;
    TaobaoLoginBusiness taobao;
    /**
     * A singleton shared by all tests; setUp gives it a fresh adaptor each time.
     */
    AlinkLoginBusiness login = AlinkLoginBusiness.getInstance();

    /** Records each result as "ok" or "fail:<code>". */
    static class Results implements IAlinkLoginCallback {
        /**
         * Results in arrival order; a list with one "ok" means exactly one success.
         */
        final List<String> got = new ArrayList<>();

        @Override
        public void onSuccess() {
            got.add("ok");
        }

        @Override
        public void onFailure(int code, String errMsg) {
            got.add("fail:" + code);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As the app's start does.
        taobao = new TaobaoLoginBusiness();
        // init reports on two callbacks, the one passed to init and the one set with
        // setInitResultCallback. Each must get exactly one "ok".
        Results init = new Results();
        Results initResult = new Results();
        taobao.setInitResultCallback(initResult);
        taobao.init(app, Environment.ONLINE, init);
        login.setLoginAdaptor(taobao);
        // The sign-in SDK's session outlives a test: start signed out.
        taobao.logout(app, null);
        // The sign-in SDK's answers are posted to the main looper, so they only arrive once it is
        // idled.
        shadowOf(getMainLooper()).idle();
        assertEquals("[ok]", init.got.toString());
        assertEquals("[ok]", initResult.got.toString());
    }

    // Sign in, read the session fields, sign out, through AlinkLoginBusiness.
    @Test
    public void signsInAndOutThroughAlinkLoginBusiness() {
        assertFalse(login.isLogin());
        assertNull(login.getUserID());

        Results in = new Results();
        // The callback is not called before the looper is idled.
        login.login(app, in);
        shadowOf(getMainLooper()).idle();
        assertEquals("[ok]", in.got.toString());
        assertTrue(login.isLogin());
        assertEquals("8810000001", login.getUserID());
        assertEquals("opple_user", login.getNickName());
        assertEquals("https://cdn.example/avatar/opple_user.png", login.getAvatarUrl());
        assertNotNull(taobao.getSessionID());
        assertEquals("TAOBAO", taobao.getAccountType());

        Results out = new Results();
        login.logout(app, out);
        shadowOf(getMainLooper()).idle();
        assertEquals("[ok]", out.got.toString());
        assertFalse(login.isLogin());
        assertNull(login.getUserID());
        assertNull(login.getNickName());
        assertNull(taobao.getSessionID());
    }

    // Refresh keeps a valid session and signs in again when it expired; the JS bridge's
    // login(null, null) / logout(null, null) must not throw.
    @Test
    public void refreshSignsInAgainOnlyWhenTheSessionExpired() {
        login.login(app, null);
        shadowOf(getMainLooper()).idle();
        String sid = taobao.getSessionID();

        Results valid = new Results();
        // A valid session is kept: the callback gets "ok" without the looper being idled, and the
        // session ID is unchanged.
        login.refreshSession(app, 3000, valid);
        assertEquals("[ok]", valid.got.toString());
        assertEquals(sid, taobao.getSessionID());

        // Expiring the session makes isLogin false, so refresh signs in again; after idling there
        // is a new session ID.
        MemberSDK.getService(LoginService.class).expireSession();
        assertFalse(login.isLogin());
        Results expired = new Results();
        login.refreshSession(app, 3000, expired);
        shadowOf(getMainLooper()).idle();
        assertEquals("[ok]", expired.got.toString());
        assertTrue(login.isLogin());
        assertNotEquals(sid, taobao.getSessionID());

        // A null context and a null callback, as the JS bridge passes them, still sign out without
        // throwing.
        login.logout(null, null);
        shadowOf(getMainLooper()).idle();
        assertFalse(login.isLogin());
    }
}
