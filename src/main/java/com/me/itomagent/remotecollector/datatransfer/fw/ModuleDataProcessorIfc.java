package com.me.itomagent.remotecollector.datatransfer.fw;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.util.Properties;

/**
 * A module's handler of containers sent by remote collectors, registered under a notification type
 * with ModuleRegistryHandler.
 */
public interface ModuleDataProcessorIfc {

    /** Queued data; the answer is ignored. */
    Properties processData(DataContainer object) throws Exception;

    /** Priority-0 data; the answer goes back to the collector in the same exchange. */
    DataContainer processOnDemandData(DataContainer object) throws Exception;

    int getModuleID();

    void shutDown();
}
