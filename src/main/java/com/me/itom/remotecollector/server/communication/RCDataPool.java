/*
 * Queues incoming remote-collector data containers on disk for one pool and hands each one to a
 * listener notifier on a worker thread. addDataToServer appends to the buffer, and run, which is
 * called repeatedly from elsewhere, drains it until it is empty or stopped. shutDown raises the
 * stop flag and waits for any drain in progress to finish. The two volatile flags are the only
 * state shared between the adding, draining and stopping threads.
 */
package com.me.itom.remotecollector.server.communication;

import com.me.itomagent.remotecollector.datatransfer.handler.ListenerNotifier;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCDataPool implements Runnable {

    private Buffer buffer = null;
    private ListenerNotifier listenerNotifier = null;
    private volatile boolean stopProcessing = false;
    private volatile boolean isProcessing = false;

    public RCDataPool(String poolId) {
        // The pool id becomes the last directory level, so each pool keeps its data under
        // rc_incoming_data/rc_hash/<poolId>.
        String dataFilesPath = FileHandler.getFilePath("rc_incoming_data" + File.separator + "rc_hash" + File.separator + poolId);
        buffer = Buffer.createBuffer(dataFilesPath, 5, 0);
        initializeDataProcessor();
    }

    public boolean addDataToServer(DataContainer dataToAdd) {
        Logger.getLogger("rcout").log(Level.FINE, "Adding data to server: " + dataToAdd.getSensorID());
        return buffer.add(dataToAdd);
    }

    private void initializeDataProcessor() {
        listenerNotifier = new ListenerNotifier();
    }

    @Override
    public void run() {
            // Each call drains until the buffer is empty and then returns. Once shutDown has set
            // the stop flag it is never cleared, so later runs take nothing.
            while (!buffer.isEmpty() && !stopProcessing) {
                isProcessing = true;
                try {
                    DataContainer dataToProcess = (DataContainer) buffer.get();
                    if (dataToProcess != null) {
                            listenerNotifier.startProcessing(dataToProcess);
                        }
                    } catch (Exception e) {
                        // A failure is logged and the loop goes on to the next item, so one
                        // failing container does not end the drain.
                        Logger.getLogger("rcerr").log(Level.SEVERE, "Error during data processing: " + e.getMessage(), e);
                    }
                }
                isProcessing = false;
    }

    /**
     * Sets the stop flag, then polls once a second until the current run has left its loop, or
     * until the waiting thread is interrupted.
     */
    public void shutDown() {
        stopProcessing = true;
        while (isProcessing) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logger.getLogger("rcerr").log(Level.SEVERE, "Shutdown interrupted");
                return;
            }
        }
    }

    public boolean hasData() {
        return !buffer.isEmpty();
    }
}
