package com.me.itomagent.remotecollector.datatransfer.fw;

import java.util.Properties;

/**
 * A module's handler of files sent by remote collectors, registered under the notificationType
 * of the zip's fileProps.properties.
 */
public interface ModuleFileProcessorIfc {

    /**
     * location is the folder the zip was unpacked into. Null means the file was handled.
     */
    Properties processFile(Properties fileProperties, String location);

    int getModuleID();

    void shutDown();
}
