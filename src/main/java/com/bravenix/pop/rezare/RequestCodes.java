/*
 * Counts up atomically from 1000, so the first code is 1001 and concurrent callers get distinct
 * codes.
 */
package com.bravenix.pop.rezare;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
