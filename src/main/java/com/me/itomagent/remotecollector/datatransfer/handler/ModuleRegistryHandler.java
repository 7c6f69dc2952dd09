/*
 * Keeps two registries of processors keyed by notification type, one for data containers and one
 * for files, in static concurrent maps shared by every thread. Both registerForProcessing
 * overloads refuse a second processor for an id that is already taken, so the first registration
 * stays. ListenerNotifier and OnDemandDataProcessor look data processors up through
 * getDataListener, while file processors are reached through the whole map.
 */
package com.me.itomagent.remotecollector.datatransfer.handler;

import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleFileProcessorIfc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The processors of each notification type, registered under the id passed (not getModuleID).
 */
public class ModuleRegistryHandler {

    private static final Map<Integer, ModuleDataProcessorIfc> dataListeners = new ConcurrentHashMap<>();
    private static final Map<Integer, ModuleFileProcessorIfc> fileListeners = new ConcurrentHashMap<>();

    private ModuleRegistryHandler() {
    }

    public static void registerForProcessing(int moduleID, ModuleDataProcessorIfc processor) throws Exception {
        // putIfAbsent checks and inserts in one atomic step, so two threads registering the same
        // id cannot both succeed; the later one gets the exception.
        if (dataListeners.putIfAbsent(moduleID, processor) != null) {
            throw new Exception("A data processor is already registered for module " + moduleID);
        }
    }

    public static void registerForProcessing(int moduleID, ModuleFileProcessorIfc processor) throws Exception {
        if (fileListeners.putIfAbsent(moduleID, processor) != null) {
            throw new Exception("A file processor is already registered for module " + moduleID);
        }
    }

    /**
     * The live map: later registrations show in it.
     */
    public static Map<Integer, ModuleFileProcessorIfc> getFileListener() {
        return fileListeners;
    }

    static ModuleDataProcessorIfc getDataListener(int moduleID) {
        // Null when no processor is registered for the id; both shown callers log that case and
        // drop the container.
        return dataListeners.get(moduleID);
    }
}
