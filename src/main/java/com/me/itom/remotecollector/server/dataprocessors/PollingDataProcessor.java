/*
 * Feeds ping and poll results that remote pollers send under module ID 4 into
 * OpManagerDataCollector, one map of string fields per device. Queued data is dispatched by
 * request type: a batch list for DEVICE_BULKPOLL and a single map for DEVICE_DOWNPOLL. On-demand
 * data is always handled as a single map. Registration with ModuleRegistryHandler happens in the
 * constructor on the first getInstance call.
 */
package com.me.itom.remotecollector.server.dataprocessors;

import com.adventnet.me.opmanager.server.poll.OpManagerDataCollector;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class PollingDataProcessor implements ModuleDataProcessorIfc {
    private static PollingDataProcessor handler = null;

    private PollingDataProcessor() {
        try {
            ModuleRegistryHandler.registerForProcessing(4, this);

        } catch (Exception e) {
            Logger.getLogger("rcerr").severe("Error while registering PollingDataProcessor: " + e.getMessage());
        }
    }

    public static PollingDataProcessor getInstance() {
        if (handler == null) {
            handler = new PollingDataProcessor();
        }
        return handler;
    }

    @Override
    public Properties processData(DataContainer object) {
        try {
            // A null payload is logged and dropped before the type switch, so neither case has to
            // check for it.
            if (object.getObjectData() == null) {
                Logger.getLogger("rcerr").severe("Received null data in PollingDataProcessor for request type: " + object.getRequestType());
                return null;
            }
                Logger.getLogger("rcout").fine("Processing data in PollingDataProcessor for request type: " + object.getRequestType());
                // Other request types match no case and are dropped; each arrow case runs alone
                // without falling through.
                switch (object.getRequestType()) {
                    case "DEVICE_BULKPOLL" -> {
                        List<Map<String, String>> batch = (List<Map<String, String>>) object.getObjectData();
                        // Process the device bulk poll data
                        for (Map<String, String> pingMap : batch) {
                            OpManagerDataCollector.getInstance().processPollerData(pingMap);
                        }

                    }

                    case "DEVICE_DOWNPOLL" -> {
                        Map<String, String> pingMap = (Map<String, String>) object.getObjectData();
                        OpManagerDataCollector.getInstance().processPollerData(pingMap);
                    }

                }
                

        } catch (Exception e) {
            Logger.getLogger("rcerr").severe("Error while processing data in PollingDataProcessor: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public DataContainer processOnDemandData(DataContainer object) {
        // Unlike processData there is no null check, type switch or catch here: the payload must
        // be a single map, and a cast or processing error propagates to the on-demand caller.
        Map<String, String> pingMap = (Map<String, String>) object.getObjectData();
        OpManagerDataCollector.getInstance().processPollerData(pingMap);
        return null;
    }

    @Override
    public int getModuleID() {
        return 4;
    }

    @Override
    public void shutDown() {

    }

}
