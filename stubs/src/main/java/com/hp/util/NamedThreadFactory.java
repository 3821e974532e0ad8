// Stand-in for the SDN controller SDK's NamedThreadFactory: called members only.
package com.hp.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes daemon threads named after a prefix and a counter. */
public final class NamedThreadFactory {

    private NamedThreadFactory() {
    }

    public static ThreadFactory namedThreads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread t = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
