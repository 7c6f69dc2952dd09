package com.me.itomagent.remotecollector.datatransfer.handler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A fixed number of on-demand processors, taken with acquire and given back with release.
 */
public class OnDemandDataProcessorPool {

    private final BlockingQueue<OnDemandDataProcessor> free;

    public OnDemandDataProcessorPool(int size) {
        free = new ArrayBlockingQueue<>(size);
        for (int i = 0; i < size; i++) {
            free.add(new OnDemandDataProcessor());
        }
    }

    /**
     * Blocks until a processor is free.
     */
    public OnDemandDataProcessor acquire() throws InterruptedException {
        return free.take();
    }

    public void release(OnDemandDataProcessor processor) {
        free.offer(processor);
    }
}
