/*
 * Handles the identification handshake a remote collector sends under module ID 1. It stores the
 * collector's reported details and properties, caches its Ethernet list, generates fresh
 * encryption keys, and replies with the latest key material, a buffer limit and module properties.
 * The same processRequest result is either sent back through DataTransferAPIs or wrapped in a
 * DataContainer for on-demand callers. Unlike the other processors, registration happens in
 * getInstance after construction, and registration failures are discarded.
 */
package com.me.itom.remotecollector.server.dataprocessors;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.itom.remotecollector.server.communication.DataTransferAPIs;
import com.me.itom.remotecollector.server.fw.EncryptDecryptUtil;
import com.me.itom.remotecollector.server.fw.RCModulePropHandler;
import com.me.itom.remotecollector.server.fw.RCODCommonDataFetcher;
import com.me.itom.remotecollector.server.fw.RemoteCollectorAdditionalPropHandler;
import com.me.itom.remotecollector.server.fw.RemoteCollectorHandler;
import com.me.itom.remotecollector.server.handlers.ConfigDetailsHandler;
import com.me.itomagent.common.util.CommonUtil;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;

import java.io.NotSerializableException;
import java.util.List;
import java.util.Properties;

public class RCIDRequestHandler implements ModuleDataProcessorIfc {

    private static RCIDRequestHandler handler = null;

    private RCIDRequestHandler() {

    }

    public static RCIDRequestHandler getInstance() {
        if (handler == null) {
            handler = new RCIDRequestHandler();
            try {
                // Runs only on the first call, when the handler is created; an exception leaves it
                // unregistered with no log entry.
                ModuleRegistryHandler.registerForProcessing(1, handler);
            } catch (Exception e) {
            }
        }
        return handler;

    }

    @Override
    public Properties processData(DataContainer object) {
        OpManagerLogger.RC_OUT.log("Processing ID Request from the RemoteCollectors :: " + object.getSensorID(), 1);
            // The reply is addressed to the same sensor ID that sent the request.
            Properties prop = processRequest(object);
            try {
                 /* Sending the result data back to the respective sensors */
                DataTransferAPIs.sendData(prop, 1, 0,
                        "ID_REQUEST", "HANDSHAKE", "FRAMEWORK", object.getSensorID());
            } catch (NotSerializableException e) {

            }

        return null;
    }

    @Override
    public DataContainer processOnDemandData(DataContainer object) {

        Properties prop = processRequest(object);
        DataContainer dc= null;
            try {
                // On Demand Framework need to send the dataContainer object back to the calling
                // thread
                dc = DataContainerUtil.getDataContainer(prop, "ID_REQUEST", "HANDSHAKE","FRAMEWORK");
            } catch (NotSerializableException e) {

            }
            dc.setNotificationType(1);
            dc.setDataPriority(1);


        return dc;
    }

    @Override
    public int getModuleID() {
        return 1;
    }

     @Override
    public void shutDown() {
    }
    
    private Properties processRequest(DataContainer object) {
        OpManagerLogger.RC_OUT.log("Processing ID Request from the RemoteCollectors :: " + object.getSensorID(), 1);
        
        String sensorID = object.getSensorID();
        // The payload must be Properties holding MOProps, AdditionalProps and wrapperProps as
        // nested Properties; the last two must be present because the forEach calls below use them
        // directly.
        Properties prop = (Properties)  object.getObjectData();
        Properties moProps = (Properties) prop.get("MOProps");
        Properties additionalProps = (Properties) prop.get("AdditionalProps");
        Properties wrapperProps = (Properties) prop.get("wrapperProps");
        
        // cache the ethernet list reported by the collector
        try {
            // The Ethernet list is optional; a failure while caching it is logged and the
            // handshake continues.
            if (prop.get("EthernetAvailableList") != null) {
                List<String> etherNetList = (List<String>) prop.get("EthernetAvailableList");
                RCODCommonDataFetcher.getInstance().addEthernetDataToCache(sensorID, etherNetList);
            }
        } catch (Exception e) {
            OpManagerLogger.RC_OUT.fail("Error while fetching ethernet data from sensor ID: " + sensorID, e);
        }


        /** Update the collector details and its additional and wrapper properties **/
        RemoteCollectorHandler.getInstance().updateRemoteCollector(moProps);
        // Keys and values must be Strings; each entry is stored for this sensor under its own key.
        additionalProps.forEach((key, value) -> {
            RemoteCollectorAdditionalPropHandler.updateProperty(Long.valueOf(sensorID),(String) key, (String) value);
        });
        wrapperProps.forEach((key, value) -> {
            // Wrapper entries get a Wrapper_ prefix so they sit beside the additional properties
            // without clashing, e.g. key x is stored as Wrapper_x.
            RemoteCollectorAdditionalPropHandler.updateProperty(Long.valueOf(sensorID),"Wrapper_" + (String) key, (String) value);
        });

        Properties propToBeReturned = new Properties();

        try {
            /** Generate new encryption keys for this collector **/
            String rcENCkey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
            String serverEncKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
            // New keys are generated on every handshake, so a reconnecting collector always
            // receives a fresh pair.
            EncryptDecryptUtil.getInstance().addNewEncryptionKey(Long.valueOf(sensorID), rcENCkey, serverEncKey);

        }catch (Exception e) {
            OpManagerLogger.RC_OUT.fail("Error while generating encryption keys for sensor ID: " + sensorID, e);
            // An empty result skips the key fields, module properties and standby-details step, so
            // the collector receives no keys from this handshake.
            return propToBeReturned; // return empty properties if there is an error
        }
       
        // Keys and key IDs are read back through CommonUtil after the new pair is stored, with
        // Long.MAX_VALUE passed as the second argument to both key lookups.
        propToBeReturned.setProperty("POLLER_ENCRYPTION_KEY",CommonUtil.getInstance().getPollerEncryptionKey(Long.valueOf(sensorID),Long.MAX_VALUE));
        propToBeReturned.setProperty("SERVER_ENCRYPTION_KEY",CommonUtil.getInstance().getServerEncryptionKey(Long.valueOf(sensorID),Long.MAX_VALUE));
        propToBeReturned.setProperty("SERVER_ENCRYPTION_KEY_ID",String.valueOf(CommonUtil.getInstance().getLatestServerEncryptionKeyID(Long.valueOf(sensorID))));
        propToBeReturned.setProperty("POLLER_ENCRYPTION_KEY_ID",String.valueOf(CommonUtil.getInstance().getLatestPollerEncryptionKeyID(Long.valueOf(sensorID))));
        // 157286400 is 150 × 1024 × 1024 bytes.
        propToBeReturned.setProperty("MAX_ALLOWED_BUFFER_SIZE", "157286400"); // 150 MB

        propToBeReturned.put("ModuleProps", RCModulePropHandler.getInstance().getLiteProbeADDprops(Long.parseLong(sensorID)));
        // Called on every successful handshake, before the reply is returned or sent.
        ConfigDetailsHandler.getInstance().sendStandByDetails(sensorID);
        return propToBeReturned;
    }

    
}
