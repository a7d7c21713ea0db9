/*
 * Runs ReactInstanceWrapper builds one at a time on a single worker thread and delivers each
 * outcome to the ReadyCallback on the main looper. triggerBuild sets the building flag and queues
 * a BuildTask. The task builds from the preload configuration and RNGlobalConfig, clears the flag,
 * then sends a READY message with the wrapper or an ERROR message with the code, message and
 * exception. FactoryMessageHandler turns these messages into onLoaded or onLoadFailed.
 */
package com.aliyun.alink.sdk.alirn;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.alirn.preload.PreloadConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReactInstanceWrapperFactory {
    private static final String TAG = "ReactInstanceWrapperFactory";

    /**
     * Message what values shared with FactoryMessageHandler. ERROR carries the code in arg1 and a
     * map in obj; READY carries the wrapper in obj.
     */
    static final int FACTORY_MESSAGE_ERROR = 0;
    static final int FACTORY_MESSAGE_READY = 1;

    Application application;
    PreloadConfiguration preloadConfig;
    ThreadPoolExecutor executor;
    Handler handler;
    ReadyCallback listener;
    /**
     * True from triggerBuild until the BuildTask's build returns.
     */
    AtomicBoolean building = new AtomicBoolean(false);
    Handler.Callback callback = new FactoryMessageHandler(this);

    public ReactInstanceWrapperFactory(Application app, PreloadConfiguration config) {
        // With a null argument the factory stays inert: executor and handler are never created,
        // and triggerBuild returns early.
        if (null == app || null == config) {

            return;
        }

        this.application = app;
        this.preloadConfig = config;
        // Runs one worker thread; triggerBuild queues at most one build at a time.
        executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));

        handler = new Handler(Looper.getMainLooper(), callback);
    }

    /**
     * A null listener is ignored, so an earlier listener stays in place.
     */
    public void setListener(ReadyCallback listener) {
        if (null != listener) {
            this.listener = listener;
        }
    }

    public boolean isBuilding() {
        return building.get();
    }

    /**
     * Skips the call while a build is queued or running. The flag is set here, so calls made
     * before the task starts queue no more builds.
     */
    public void triggerBuild() {

        if (null == application || null == preloadConfig) {

            return;
        }

        if (!building.compareAndSet(false, true)) {

            return;
        }

        RnLog.logDebug(TAG, "trigger build");
        executor.execute(new BuildTask());
    }

    class BuildTask implements Runnable {

        @Override
        public void run() {

            // A fresh Builder per run keeps the error fields of an earlier build from leaking into
            // this one.
            ReactInstanceWrapper.Builder builder = ReactInstanceWrapper.newBuilder();
            builder.setApplication(application)
                    .setBizPackageHolder(RNGlobalConfig.getBizPackageHolder())
                    .setCacheHolder(RNGlobalConfig.getCacheHolder())
                    .setJsBundle(preloadConfig.getBundleUrl())
                    .setModuleName(preloadConfig.getModuleName())
                    .setPreRender(preloadConfig.isPreRenderEnable())
                    .setLaunchOptionsFactory(RNGlobalConfig.getLaunchOptionsFactory());

            ReactInstanceWrapper wrapper = builder.build();
            // Cleared before the result is posted, so the listener may trigger the next build from
            // inside its callback.
            building.set(false);

            if (null == wrapper) {

                int errorCode = builder.errorCode;
                String errorMessage = builder.errorMessage;
                Exception exception = builder.error;

                // Either value may be null; for example, code 4 has an exception but no message.
                final Map<String, Object> map = new HashMap<>(2);
                {
                    map.put("message", errorMessage);
                    map.put("exception", exception);
                }

                Message message = handler.obtainMessage(FACTORY_MESSAGE_ERROR, errorCode, 0, map);
                message.sendToTarget();
                return;
            }

            Message message = handler.obtainMessage(FACTORY_MESSAGE_READY, wrapper);
            message.sendToTarget();
        }
    }
}
