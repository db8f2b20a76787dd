/*
 * Returns ids from one shared atomic counter, so concurrent callers get distinct values; the first
 * id is 1.
 */
package com.dalnelio.jjmht;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique, increasing ids (request codes, notification ids).
 */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
