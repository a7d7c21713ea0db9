package com.aliyun.alink.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One-shot future: the first set(..) gives the value and releases every waiting get(..); later
 * sets are ignored.
 */
public class SimpleFuture<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile T value;

    public void set(T value) {
        // Check and set happen under one lock, so two racing sets cannot both write value; the
        // first one wins.
        synchronized (latch) {
            if (latch.getCount() == 0) {
                return;
            }
            // Written before countDown, so a get released by the latch sees this value.
            this.value = value;
            latch.countDown();
        }
    }

    /**
     * Waits up to the given time for the value; throws TimeoutException when none was set by then.
     */
    public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException("no value within " + timeout + " " + unit);
        }
        // Also null when set(null) was called; a null result does not mean no value was set.
        return value;
    }
}
