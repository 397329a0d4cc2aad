package com.mivorio.dev872461.app1007508;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique ids for this process, such as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return NEXT.getAndIncrement();
    }
}
