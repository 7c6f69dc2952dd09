package com.me.itomagent.remotecollector.datatransfer.handler;

import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands queued containers to the data processor of their notification type.
 */
public class ListenerNotifier {

    /**
     * A "MERGE" container is unpacked and each inner container handed on; a failing inner one is
     * logged and the rest still go. A type with no processor is logged and dropped.
     */
    @SuppressWarnings("unchecked")
    public void startProcessing(DataContainer data) throws Exception {
        if ("MERGE".equals(data.getUniqueIdentifier())) {
            for (DataContainer inner : (List<DataContainer>) data.getObjectData()) {
                try {
                    startProcessing(inner);
                } catch (Exception e) {
                    Logger.getLogger("rcerr").log(Level.SEVERE, "Error processing merged data of sensor " + data.getSensorID(), e);
                }
            }
            return;
        }
        ModuleDataProcessorIfc processor = ModuleRegistryHandler.getDataListener(data.getNotificationType());
        if (processor == null) {
            Logger.getLogger("rcerr").log(Level.WARNING, "No processor for notification type " + data.getNotificationType() + " from sensor " + data.getSensorID());
            return;
        }
        processor.processData(data);
    }
}
