/*
 * Receives upgrade progress reports from remote pollers and records each one as a numeric deployer
 * status. A single lazily created instance registers itself under ID 10 when it is built.
 * processData reads the operation and status from the container's Properties. For the "File
 * status" operation it maps the status text to a code, which it passes to RCDeployerDBUtil
 * together with the sensor ID parsed as a long. Other operations and unrecognised statuses change
 * nothing, and every call returns null.
 */
package com.me.itom.remotecollector.server.dataprocessors;

import com.me.itom.remotecollector.server.deploy.RCDeployerDBUtil;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeConfigProcessor implements ModuleDataProcessorIfc{
    
    /**
     * A registration exception is logged, not rethrown, so the instance is still created.
     */
    private UpgradeConfigProcessor(){
        try {
            ModuleRegistryHandler.registerForProcessing(10, this);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger("rcout").log(Level.ALL, "Module already exists error, will not occur as singleton pattern is used.", ex);
        }
    }
    
    private static UpgradeConfigProcessor instance = null;
    
    /**
     * Synchronized, so concurrent first calls construct and register only once.
     */
    public static synchronized UpgradeConfigProcessor getInstance(){
        if(instance == null){
            instance = new UpgradeConfigProcessor();
        }
        return instance;
    }
    
    @Override
    public Properties processData(DataContainer object) throws Exception {
    // Reports are handled one at a time on the shared instance, so status updates from different
    // pollers do not interleave.
    synchronized(this){
        // The container's data must be a Properties object; any other type throws
        // ClassCastException out to the caller.
        Properties prop = (Properties) object.getObjectData();
        String pollerID = object.getSensorID();
        String operation = prop.getProperty("operation");
        // A missing "operation" key makes the String switch throw NullPointerException.
        switch (operation) {
            case "File status":
                {
                    String status = prop.getProperty("Status");
                    // Trimming lets surrounding whitespace pass, but a missing Status key throws
                    // NullPointerException here.
                    status = status.trim();
                    Logger.getLogger("rcout").log(Level.INFO, "Received file status: " + status + " for pollerID: " + pollerID);
                    // The first five checks ignore case and the rest need exact case. So "file
                    // received" maps to 13, but a lower-case "folder locked" matches nothing and
                    // no status is written.
                    if (status.equalsIgnoreCase("FILE RECEIVED"))
                    {
                        // A non-numeric sensor ID makes parseLong throw NumberFormatException out
                        // of processData, before any update.
                        RCDeployerDBUtil.getInstance().updateDeployerStatus(13, Long.parseLong(pollerID));
                    }
                    else if (status.equalsIgnoreCase("POLLER READY TO UPGRADE"))
                    {
                        RCDeployerDBUtil.getInstance().updateDeployerStatus(12, Long.parseLong(pollerID));    
                    }
                    else if (status.equalsIgnoreCase("UPGRADE WILL BE STARTED"))
                    {
                       RCDeployerDBUtil.getInstance().updateDeployerStatus(401, Long.parseLong(pollerID));
                    }
                    else if ("INVALID FILE RECEIVED".equalsIgnoreCase(status))
                    {
                       RCDeployerDBUtil.getInstance().updateDeployerStatus(3, Long.parseLong(pollerID));
                    }
                    else if ("UPGRADE FAILED".equalsIgnoreCase(status))
                    {
                        RCDeployerDBUtil.getInstance().updateDeployerStatus(4, Long.parseLong(pollerID));
                    }
                    else if ("FILE DOWNLOAD FAILED".equals(status))
                    {
                        RCDeployerDBUtil.getInstance().updateDeployerStatus(11, Long.parseLong(pollerID));
                    }
                    else if ("INSTALLATION LOCATION MISSING".equals(status))
                    {
                        RCDeployerDBUtil.getInstance().updateDeployerStatus(5, Long.parseLong(pollerID));
                    }
                    else if ("FOLDER LOCKED".equals(status))
                    {
                        RCDeployerDBUtil.getInstance().updateDeployerStatus(6, Long.parseLong(pollerID));
                    }
                    else if ("BACKUP FAILURE".equals(status))
                    {
                        RCDeployerDBUtil.getInstance().updateDeployerStatus(7, Long.parseLong(pollerID));
                    }
                    else if ("BINARY MISSING".equals(status)||"UPGRADE FILE MISSING".equals(status)||"UPGRADE FOLDER MISSING".equals(status))
                    {
                        RCDeployerDBUtil.getInstance().updateDeployerStatus(8, Long.parseLong(pollerID));
                    }
                    else if ("INSUFFICIENT DISK SPACE".equals(status))
                    {
                       RCDeployerDBUtil.getInstance().updateDeployerStatus(14, Long.parseLong(pollerID));
                    }

                    // A status that matches no branch reaches here without any database update.
                    break;
                }
            default:
                break;
        }
    }
        return null;
    }
    
    @Override
    public DataContainer processOnDemandData(DataContainer dc) throws Exception {
        return null;
    }

    @Override
    public int getModuleID() {
        return 0;
    }

    @Override
    public void shutDown() {
    }
}
