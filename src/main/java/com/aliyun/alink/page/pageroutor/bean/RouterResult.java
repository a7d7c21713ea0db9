package com.aliyun.alink.page.pageroutor.bean;

import android.content.Intent;

/**
 * What a sub-router built for a URL: the intent (null when it cannot open the URL) and the model.
 */
public class RouterResult {
    public Intent intent;
    public ModelBean modelBean;

    /**
     * Both fields start null, which reads as "cannot open this URL".
     */
    public RouterResult() {
    }
}
