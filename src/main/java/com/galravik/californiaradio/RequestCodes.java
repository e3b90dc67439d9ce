/*
 * The atomic counter starts at 0, so the first call returns 1, the next 2, and concurrent calls
 * get distinct codes.
 */
package com.galravik.californiaradio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
