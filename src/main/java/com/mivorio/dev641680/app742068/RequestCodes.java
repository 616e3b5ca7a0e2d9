package com.mivorio.dev641680.app742068;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that two pending intents never replace each other's extras.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    /**
     * A new code on every call, from any thread.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
