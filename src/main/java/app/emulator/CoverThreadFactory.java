/*
 * Creates each thread named "covers" with priority 2, below Thread.NORM_PRIORITY (5).
 */
package app.emulator;

import java.util.concurrent.ThreadFactory;

public final class CoverThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r, "covers");
        t.setPriority(2);
        return t;
    }
}
