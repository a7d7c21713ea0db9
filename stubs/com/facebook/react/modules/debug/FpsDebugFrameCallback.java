// Stand-in for React Native (runs no JS): counts the frames the Choreographer really draws
// between start() and stop(), and the frames in which the bridge had work for JS.
package com.facebook.react.modules.debug;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Choreographer;
import android.view.Display;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReactApplicationContext;

public class FpsDebugFrameCallback implements Choreographer.FrameCallback {
    private final Choreographer choreographer;
    private final double frameIntervalMs;
    private boolean started;
    private long firstFrameTimeNanos = -1;
    private long lastFrameTimeNanos = -1;
    private int numFrames;
    private int jsFrames;
    private volatile boolean bridgeWasBusy;

    public FpsDebugFrameCallback(Choreographer choreographer, ReactApplicationContext reactContext) {
        this.choreographer = choreographer;
        DisplayManager displayManager = (DisplayManager) reactContext.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        this.frameIntervalMs = 1000.0 / display.getRefreshRate();

        // A frame counts as a JS frame when the bridge went busy since the frame before it.
        CatalystInstance catalystInstance = reactContext.getCatalystInstance();
        if (catalystInstance != null) {
            catalystInstance.addBridgeIdleDebugListener(new NotThreadSafeBridgeIdleDebugListener() {
                @Override
                public void onTransitionToBridgeIdle() {
                }

                @Override
                public void onTransitionToBridgeBusy() {
                    bridgeWasBusy = true;
                }
            });
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!started) {
            return;
        }
        if (firstFrameTimeNanos < 0) {
            firstFrameTimeNanos = frameTimeNanos;
        } else if (bridgeWasBusy) {
            jsFrames++;
        }
        bridgeWasBusy = false;
        lastFrameTimeNanos = frameTimeNanos;
        numFrames++;
        // Re-armed one refresh interval on, so a clock that stands still (a paused test looper)
        // does not run frames forever at one instant.
        choreographer.postFrameCallbackDelayed(this, (long) frameIntervalMs);
    }

    public void start() {
        started = true;
        choreographer.postFrameCallback(this);
    }

    public void stop() {
        started = false;
        choreographer.removeFrameCallback(this);
    }

    // Starts a new counting window; the next frame is its first.
    public void reset() {
        firstFrameTimeNanos = -1;
        lastFrameTimeNanos = -1;
        numFrames = 0;
        jsFrames = 0;
        bridgeWasBusy = false;
    }

    // Frames drawn per second over the window; 0 until two frames were drawn.
    public double getFPS() {
        if (numFrames < 2) {
            return 0;
        }
        return (numFrames - 1) * 1e9 / (lastFrameTimeNanos - firstFrameTimeNanos);
    }

    // JS frames per second over the window; 0 until two frames were drawn.
    public double getJSFPS() {
        if (numFrames < 2) {
            return 0;
        }
        return jsFrames * 1e9 / (lastFrameTimeNanos - firstFrameTimeNanos);
    }

    public int getNumFrames() {
        return numFrames;
    }

    // Frames the display would have drawn over the window at its refresh rate.
    public int getExpectedNumFrames() {
        if (numFrames == 0) {
            return 0;
        }
        double windowMs = (lastFrameTimeNanos - firstFrameTimeNanos) / 1e6;
        return (int) Math.round(windowMs / frameIntervalMs) + 1;
    }
}
