/*
 * Implements IRouterListener by showing a full-screen loading dialog while the configuration loads
 * and closing it on success or failure. The dialog sits in a static field shared by every
 * instance, so showNetDialog and dismissNetDialog act on whichever dialog was shown last.
 * beginSkip and endSkip do nothing.
 */
package com.aliyun.alink.page.pageroutor.listener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.aliyun.alink.awidget.loadview.ALoadView;
import com.aliyun.alink.open.CancelOnDismissListener;
import com.aliyun.alink.open.R;

/**
 * 实现Config加载对话框
 * Package: com.aliyun.alink.page.pageroutor.listener
 */
public class RouterListener implements IRouterListener{
    /**
     * Static: showing a new dialog dismisses the earlier one first, so none is left open.
     */
    private static Dialog dialog;

    @Override
    public void loadingConfig(Context context) {
        showNetDialog(context);
    }

    @Override
    public void loadConfigSuccess(Context context) {
        dismissNetDialog();
    }

    @Override
    public void loadConfigFail(Context context, String errorCode) {
        // The loading dialog is closed first, then showUpdateDialog receives the same context.
        dismissNetDialog();
        showUpdateDialog(context);
    }

    @Override
    public void beginSkip() {

    }

    @Override
    public void endSkip() {
    }

    /**
     * Only an Activity context gets a dialog; any other context returns without showing or
     * dismissing anything, so an earlier dialog stays on screen.
     */
    public static void showNetDialog(Context currentActivity) {
        if (currentActivity instanceof Activity) {
            dismissNetDialog();
            dialog = new Dialog(currentActivity, R.style.alink_arouter_loading_dialog);
            ALoadView loadView = new ALoadView(currentActivity);
            loadView.showLoading(0, 0);
            dialog.setContentView(loadView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // 禁止点击Dialog外消失窗口
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new CancelOnDismissListener());
            dialog.show();
        }
    }


    public void showUpdateDialog(Context currentActivity) {
        if (currentActivity instanceof Activity) {
        }
    }

    /**
     * The field is not cleared here, so later calls reach the same dialog until showNetDialog
     * replaces it.
     */
    public static void dismissNetDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
