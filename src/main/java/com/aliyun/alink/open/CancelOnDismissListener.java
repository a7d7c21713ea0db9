/*
 * Cancels the pending ARouterUtil request whenever the dialog this listener is attached to is
 * dismissed.
 */
package com.aliyun.alink.open;

import android.content.DialogInterface;

import com.aliyun.alink.page.pageroutor.ARouterUtil;

public final class CancelOnDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        ARouterUtil.cancelRequest();
    }
}
