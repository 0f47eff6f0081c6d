package com.dalvevo.alatfal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes (for pending intents) unique within the process.
 */
public final class RequestIds {

    private static final AtomicInteger sLastId = new AtomicInteger();

    private RequestIds() {
    }

    /** A fresh request code each call. */
    public static int next() {
        return sLastId.incrementAndGet();
    }
}
