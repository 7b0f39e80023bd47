package com.google.android.gms.common.util.a;

import android.os.Process;

/**
 * Runs the task with the thread priority its factory gives.
 */
final class c implements Runnable {
    private final Runnable a;
    private final int b;

    c(Runnable runnable, int priority) {
        this.a = runnable;
        this.b = priority;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(this.b);
        this.a.run();
    }
}
