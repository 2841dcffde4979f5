package com.velverix.skibidi.rusian.musica;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Seeded from the clock in seconds, so codes also
 * differ from those of an earlier run of the process.
 */
final class IdGenerator {

    private static final AtomicInteger counter =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    static int next() {
        return counter.incrementAndGet();
    }
}
