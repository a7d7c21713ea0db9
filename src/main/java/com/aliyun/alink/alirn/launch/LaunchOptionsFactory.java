package com.aliyun.alink.alirn.launch;

import android.os.Bundle;

/**
 * Makes the launch options (initial props) a React root view is started with.
 */
public interface LaunchOptionsFactory {
    /**
     * Called for each own-instance start; it must return a non-null Bundle, since page keys are
     * added to it.
     */
    Bundle create();
}
