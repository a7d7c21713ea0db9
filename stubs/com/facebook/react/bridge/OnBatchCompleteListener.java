// Stand-in for React Native (runs no JS): told after a batch of JS-to-native calls. No JS runs here, so no batch ever completes.
package com.facebook.react.bridge;

public interface OnBatchCompleteListener {
    void onBatchComplete();
}
