package com.me.itomagent.remotecollector.datatransfer.handler;

import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers a priority-0 container through the processor of its notification type.
 */
public class OnDemandDataProcessor {

    /**
     * The processor's answer; null when no processor is registered or it fails (the failure is
     * logged).
     */
    public DataContainer processOnDemandData(DataContainer data) {
        ModuleDataProcessorIfc processor = ModuleRegistryHandler.getDataListener(data.getNotificationType());
        if (processor == null) {
            Logger.getLogger("rcerr").log(Level.WARNING, "No processor for on-demand notification type " + data.getNotificationType() + " from sensor " + data.getSensorID());
            return null;
        }
        try {
            return processor.processOnDemandData(data);
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Error processing on-demand data of sensor " + data.getSensorID(), e);
            return null;
        }
    }
}
