// Stand-in for React Native (runs no JS): the ReactContext made over the Application.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        // The given context is wrapped as is; React Native wraps its application context.
        super(context);
    }
}
