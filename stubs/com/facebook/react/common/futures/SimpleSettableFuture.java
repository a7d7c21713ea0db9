// Stand-in for React Native (runs no JS): a value that one thread sets once and others wait for.
package com.facebook.react.common.futures;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SimpleSettableFuture<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T result;

    public SimpleSettableFuture() {
    }

    // The first value set is kept; later calls change nothing.
    public synchronized void set(T value) {
        // React Native throws on a second set; here it is ignored.
        if (done.getCount() == 0) {
            return;
        }
        result = value;
        done.countDown();
    }

    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("Timed out waiting for the result");
        }
        return result;
    }
}
