package com.google.android.gms.common.util.a;

import com.google.android.gms.common.internal.v;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that wraps each task with this factory's priority and names every thread it
 * creates after the given name plus a running counter.
 */
public class b implements ThreadFactory {
    /**
     * Counter shared by all threads from this factory; getAndIncrement keeps numbers distinct
     * across concurrent callers.
     */
    private final AtomicInteger c = new AtomicInteger();
    private final ThreadFactory d = Executors.defaultThreadFactory();
    private final String a;
    private final int b;

    public b(String name) {
        // A priority of 0 is passed on when none is given.
        this(name, 0);
    }

    public b(String name, int priority) {
        this.a = v.a(name, "Name must not be null");
        this.b = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread newThread = this.d.newThread(new c(runnable, this.b));
        String name = this.a;
        // Capacity is the name length plus 13, room for the brackets and any int. For example,
        // "worker" gives "worker[0]", then "worker[1]".
        newThread.setName(new StringBuilder((String.valueOf(name).length() + 13)).append(name).append("[").append(this.c.getAndIncrement()).append("]").toString());
        return newThread;
    }
}
