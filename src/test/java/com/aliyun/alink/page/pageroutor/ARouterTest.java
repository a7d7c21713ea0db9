/*
 * Drives the page router through its static entry points from a Robolectric activity and checks
 * the intents it starts. A bound model resolves at once to its page URL. An unbound one shows a
 * loading dialog while its config is fetched, and only ends, by starting a page or failing, once
 * the main looper is idled. TargetManager's bindings are static and shared, so setUp unbinds the
 * outlet, and Recorder and Got keep their callbacks in order so sequences can be checked.
 */
package com.aliyun.alink.page.pageroutor;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.aliyun.alink.awidget.loadview.ALoadView;
import com.aliyun.alink.open.RouteHelperListener;
import com.aliyun.alink.page.pageroutor.interceptor.UrlInterceptor;
import com.aliyun.alink.page.pageroutor.interceptor.UrlInterceptorManager;
import com.aliyun.alink.page.pageroutor.interceptor.UrlInterceptorResult;
import com.aliyun.alink.page.pageroutor.listener.IPanelListener;
import com.aliyun.alink.page.pageroutor.listener.ISingleRouterListener;
import com.aliyun.alink.page.pageroutor.listener.RouterListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The router as the app calls it (the app's start ran ARouter.init with app key 24681357).
 */
@RunWith(RobolectricTestRunner.class)
public class ARouterTest {
    private static final String LIGHT = "OPPLE_LIVING_LIGHT_OPPLE_CUSTOM_RGB.home";
    private static final String OUTLET = "ALINK_LIVING_OUTLET_SMART.home";
    /**
     * The page URL expected for the light. Its scheme carries the app key passed to init, and
     * akpt=0 is appended.
     */
    private static final String LIGHT_PAGE =
            "reacts_24681357://cdn.example/market/h5/release/light/index.android.js?akpt=0";

    private Activity activity;

    /** Records the router's callbacks; as a RouterListener it also shows the loading dialog. */
    static class Recorder extends RouterListener implements IPanelListener {
        final List<String> calls = new ArrayList<>();
        /**
         * The intent passed to isDevicePanel, compared with the started intent to show it is the
         * same one.
         */
        Intent panelIntent;

        @Override
        public void loadingConfig(Context context) {
            calls.add("loadingConfig");
            // The super calls are kept so that RouterListener still shows and hides the loading
            // dialog.
            super.loadingConfig(context);
        }

        @Override
        public void loadConfigSuccess(Context context) {
            calls.add("loadConfigSuccess");
            super.loadConfigSuccess(context);
        }

        @Override
        public void loadConfigFail(Context context, String errorCode) {
            calls.add("loadConfigFail");
            super.loadConfigFail(context, errorCode);
        }

        @Override
        public void beginSkip() {
            calls.add("beginSkip");
        }

        @Override
        public void endSkip() {
            calls.add("endSkip");
        }

        @Override
        public boolean isDevicePanel(String url, Intent intent) {
            calls.add("isDevicePanel " + url);
            panelIntent = intent;
            return true;
        }
    }

    @Before
    public void setUp() {
        // TargetManager is static: forget the outlet an earlier test fetched from the cloud.
        TargetManager.bindTarget(OUTLET, null);
        // setup takes the activity through create, start and resume, so it can start activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initBindsAssetAndDeviceUrlWithExtrasStartsRnPage() {
        // As before the app's first init, then init as the app calls it.
        TargetManager.bindTarget(LIGHT, null);
        TargetManager.bindPrefix("rn", null);
        ArouterConfig.config.boneEnv = null;
        ARouter.init(RuntimeEnvironment.getApplication(), "release", "2.0.0", "24681357");

        Bundle extras = new Bundle();
        extras.putString("extraParams", "{\"uuid\":\"A1B2C3D4E5F60001\"}");
        // navigate returns true when it starts the page at once.
        assertTrue(ARouter.putExtras(extras).navigate(activity, "p.aliplus.com/" + LIGHT));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.aliyun.alink.action.navigation", intent.getAction());
        assertEquals(LIGHT_PAGE, intent.getDataString());
        // The page URL's query parameters are also copied into extras, next to the extraParams
        // passed in the bundle.
        assertEquals("0", intent.getStringExtra("akpt"));
        assertEquals("{\"uuid\":\"A1B2C3D4E5F60001\"}", intent.getStringExtra("extraParams"));
    }

    @Test
    public void forResultAndCallbackFormsWithPanelListener() {
        // The request code is passed through unchanged.
        assertTrue(ARouter.navigateForResult(activity, "p.aliplus.com/" + LIGHT, 7));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(LIGHT_PAGE, started.intent.getDataString());

        Recorder listener = new Recorder();
        assertTrue(ARouter.navigateForCallBack(activity, "p.aliplus.com/" + LIGHT, listener));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LIGHT_PAGE, intent.getDataString());
        // The light is a panel (pt 0): the listener gets its page URL and the intent first.
        assertEquals(asList("isDevicePanel https://cdn.example/market/h5/release/light/index.android.js?akpt=0",
                "beginSkip", "endSkip"), listener.calls);
        assertEquals(intent, listener.panelIntent);
    }

    @Test
    public void generateIntentAndIsValidUrl() {
        // The device URL's query parameters are kept ahead of akpt in the page URL, and each one
        // is also set as an extra.
        Intent intent = ARouter.generateIntent("p.aliplus.com/" + LIGHT + "?from=list");
        assertEquals("reacts_24681357://cdn.example/market/h5/release/light/index.android.js?from=list&akpt=0",
                intent.getDataString());
        assertEquals("list", intent.getStringExtra("from"));
        // An unbound model gives a null intent here instead of a fetch.
        assertNull(ARouter.generateIntent("p.aliplus.com/NOT_BOUND.home"));

        assertTrue(ARouter.isValidURL("alink://local/timing.html"));
        assertTrue(ARouter.isValidURL("https://cdn.example/page.html"));
        // A host other than the router's own makes a device-style URL invalid.
        assertFalse(ARouter.isValidURL("other.example/X.home"));
        assertFalse(ARouter.isValidURL(""));
        // No host, or no URI at all: not valid, rather than an exception.
        assertFalse(ARouter.isValidURL("foo:bar"));
        assertFalse(ARouter.isValidURL("bad host/x"));
    }

    /** Issue 3: the router's own host makes a device URL valid, whatever the model. */
    @Test
    public void deviceUrlIsValid() {
        assertTrue(ARouter.isValidURL("p.aliplus.com/X.home"));
    }

    @Test
    public void interceptorRewritesUrlAndExtras() {
        UrlInterceptorManager.getInstance().registerHandler("ARouterTest", new UrlInterceptor() {
            @Override
            public UrlInterceptorResult handlerUrl(String url, Bundle extras) {
                if (!"lightopple://light".equals(url)) {
                    return null;
                }
                // The copy keeps the caller's extraParams and adds "via". The router uses the
                // result's URL and bundle in place of the originals.
                Bundle rewritten = new Bundle(extras);
                rewritten.putString("via", "interceptor");
                return new UrlInterceptorResult("p.aliplus.com/" + LIGHT, rewritten);
            }
        });
        Bundle extras = new Bundle();
        extras.putString("extraParams", "{}");
        assertTrue(ARouter.putExtras(extras).navigate(activity, "lightopple://light"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LIGHT_PAGE, intent.getDataString());
        assertEquals("interceptor", intent.getStringExtra("via"));
        assertEquals("{}", intent.getStringExtra("extraParams"));
    }

    @Test
    public void unboundModelFetchesItsRouterFromTheCloud() {
        Bundle extras = new Bundle();
        extras.putString("extraParams", "{\"uuid\":\"A1B2C3D4E5F60002\"}");
        // As Fragment1 calls it: no target is bound, so the loading dialog shows while the cloud asks.
        assertFalse(ARouter.putExtras(extras).navigate(activity, "p.aliplus.com/" + OUTLET));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof ALoadView);

        // Idling delivers the cloud's answer: the dialog is dismissed and the outlet page starts
        // with the original extras.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.aliyun.alink.action.navigation", intent.getAction());
        assertEquals("reacts_24681357://cdn.example/market/h5/release/outlet/index.android.js?akpt=0",
                intent.getDataString());
        assertEquals("{\"uuid\":\"A1B2C3D4E5F60002\"}", intent.getStringExtra("extraParams"));
    }

    @Test
    public void unknownModelFailsAndDismissingTheDialogCancels() {
        Recorder failing = new Recorder();
        assertFalse(ARouter.navigateForCallBack(activity, "p.aliplus.com/UNKNOWN_MODEL.home", failing));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // A failed fetch reports only loadingConfig then loadConfigFail, with no skip callbacks
        // and no page.
        assertEquals(asList("loadingConfig", "loadConfigFail"), failing.calls);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The user dismisses the loading dialog before the cloud's answer arrives: it is dropped.
        Recorder dismissing = new Recorder() {
            @Override
            public void loadingConfig(Context context) {
                super.loadingConfig(context);
                // Dismissing inside loadingConfig closes the dialog before the cloud's answer can
                // arrive.
                ShadowDialog.getLatestDialog().dismiss();
            }
        };
        assertFalse(ARouter.navigateForCallBack(activity, "p.aliplus.com/" + OUTLET, dismissing));
        shadowOf(getMainLooper()).idle();
        assertEquals(asList("loadingConfig"), dismissing.calls);
        // No further callbacks, no page and still no binding show that the late answer was
        // dropped.
        assertNull(TargetManager.getTarget(OUTLET));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pendingNavigationKeepsItsRequestCodeAndListener() {
        Recorder waiting = new Recorder();
        // The outlet waits for the cloud under request code 5.
        assertFalse(ARouter.navigateForResultCallBack(activity, "p.aliplus.com/" + OUTLET, 5, waiting));
        // A second navigation starts while the first one waits for the cloud.
        assertTrue(ARouter.navigateForResultCallBack(activity, "p.aliplus.com/" + LIGHT, 9, new Recorder()));
        // The bound light starts at once with its own code 9, while the outlet is still pending.
        assertEquals(9, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(getMainLooper()).idle();
        // Once answered, the pending outlet starts with its own code 5, not the later 9, and
        // endSkip reaches its own listener.
        assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(waiting.calls.contains("endSkip"));
    }

    @Test
    public void urlWithoutModelEndsTheLoading() {
        Recorder listener = new Recorder();
        // A URL with no model part fails without idling the looper.
        assertFalse(ARouter.navigateForCallBack(activity, "p.aliplus.com", listener));
        assertEquals(asList("loadingConfig", "loadConfigFail"), listener.calls);
    }

    @Test
    public void utilNavigatePassesItsBundle() {
        Bundle extras = new Bundle();
        extras.putString("extraParams", "{}");
        // The bundle given to ARouterUtil.navigate reaches the started intent as extras.
        assertTrue(ARouterUtil.navigate(activity, "p.aliplus.com/" + LIGHT, extras));
        assertEquals("{}", shadowOf(activity).getNextStartedActivity().getStringExtra("extraParams"));
    }

    static class Got implements ISingleRouterListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(String code, String data) {
            calls.add("success " + code);
        }

        @Override
        public void onFail(String exception) {
            calls.add("fail");
        }
    }

    @Test
    public void eachSingleRouterRequestAnswersItsOwnListener() {
        Got outlet = new Got();
        Got unknown = new Got();
        // Two requests are in flight at once; each answer must reach only its own listener.
        new SingleRouteConfigHelper(OUTLET, outlet).getConfig();
        new SingleRouteConfigHelper("UNKNOWN_MODEL.home", unknown).getConfig();
        shadowOf(getMainLooper()).idle();
        assertEquals(asList("success " + OUTLET), outlet.calls);
        assertEquals(asList("fail"), unknown.calls);

        // A failure that comes without a response still reaches the listener.
        Got failed = new Got();
        // onFailed with a null response and a null message still calls the helper's listener's
        // onFail.
        new RouteHelperListener(new SingleRouteConfigHelper(OUTLET, failed)).onFailed(null, null);
        assertEquals(asList("fail"), failed.calls);
    }
}
