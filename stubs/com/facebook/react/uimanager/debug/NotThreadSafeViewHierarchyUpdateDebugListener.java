// Stand-in for React Native (runs no JS): told when view updates are queued and applied. The
// stand-in renders nothing, so it is never told.
package com.facebook.react.uimanager.debug;

public interface NotThreadSafeViewHierarchyUpdateDebugListener {
    void onViewHierarchyUpdateEnqueued();

    void onViewHierarchyUpdateFinished();
}
