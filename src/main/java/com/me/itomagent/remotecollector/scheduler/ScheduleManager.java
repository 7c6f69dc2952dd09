package com.me.itomagent.remotecollector.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of named daemon threads running tasks at a fixed rate.
 */
public class ScheduleManager {

    private final ScheduledExecutorService executor;

    public ScheduleManager(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(threads, task -> {
            Thread thread = new Thread(task, name.trim() + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * As with ScheduledExecutorService, a run that throws ends the later runs of that task.
     */
    public void scheduleAtFixedRate(Runnable task, long initialDelayMs, long periodMs) {
        executor.scheduleAtFixedRate(task, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
    }
}
