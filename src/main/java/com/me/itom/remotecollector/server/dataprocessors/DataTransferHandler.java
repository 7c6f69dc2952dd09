/*
 * Answers a remote poller's startup request under module ID 3. It assembles the device properties
 * for that poller, adds global hardware properties when present, and sends the result back through
 * DataTransferAPIs. The singleton registers itself with ModuleRegistryHandler when first
 * constructed, so getInstance must be called before the registry can route module 3 data here.
 * Each request also triggers UPS data delivery to the same poller.
 */
package com.me.itom.remotecollector.server.dataprocessors;

import com.adventnet.me.opmanager.inventorymetricsdiscovery.DeviceMetricsLogger;
import com.adventnet.me.opmanager.server.lan.UPSXmlParser;
import com.manageengine.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.me.itom.remotecollector.server.communication.DataTransferAPIs;
import com.me.itom.remotecollector.utils.RemotePollerDBHandler;
import com.me.itom.remotecollector.utils.RemotePollerUtil;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.io.NotSerializableException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataTransferHandler implements ModuleDataProcessorIfc{
	private static DataTransferHandler handler = null;

	private DataTransferHandler() {
		try {
			// Registration failure is only logged; the instance is still returned but will not
			// receive data.
			ModuleRegistryHandler.registerForProcessing(3, this);
		} catch (Exception e) {
			Logger.getLogger("rcerr").log(Level.SEVERE, "Error while registering DataTransferHandler --- " + e);
		}
	}

	public static DataTransferHandler getInstance() {
		if(handler == null) {
			handler = new DataTransferHandler();
		}
		return handler;
	}

	/**
	 * Chains three lookups: the device MO IDs in the poller, per-device properties keyed by
	 * string, then per-device details built from both; the result may be null, which processData
	 * replaces with an empty map.
	 */
	private Map processDataForPoller(Long pollerID) {
		List<Long> deviceMoids = RemotePollerUtil.getInstance().getDevicesInPoller(pollerID);
		Map<String, Properties> pdMap = RemotePollerDBHandler.getInstance().getPdPropsForMoids(deviceMoids);
		return RemotePollerDBHandler.getInstance().getDeviceDetailsForPoller(pollerID, deviceMoids, pdMap);
	}

	@Override
	public Properties processData(DataContainer object) {
		// The sensor ID doubles as the poller ID and must be numeric text, otherwise Long.valueOf
		// throws NumberFormatException out of this method.
		Map<String, Properties> prop = processDataForPoller(Long.valueOf(object.getSensorID()));
		if (prop == null) {
			prop = new HashMap<String, Properties>();
		}
		UPSXmlParser.getInstance().sendUPSDataToPoller(object.getSensorID());
		// Stays null when the database read fails, in which case the device map is sent without
		// the global hardware entry.
		Properties hardwareProp = null;
		try {
			hardwareProp = HardwareSensorUtil.getGlobalHardwareProps();
		} catch (SQLException e) {
			DeviceMetricsLogger.error(1,"DeviceMetricsUtil :: alertOnHwInfoChangeEnabled : Exception while getting Hardware global props...",e);
		}
		if (hardwareProp != null && !hardwareProp.isEmpty()) {
			prop.put("globalHardwareProp", hardwareProp);
		}
		try {
			Logger.getLogger("rcout").log(Level.FINE , "Sending startup data to poller for sensorID: " + object.getSensorID());
			// The reply goes out through DataTransferAPIs and the method returns null, so the
			// framework gets no properties back from processData.
			DataTransferAPIs.sendData(prop, 3, 1, "DEVICEPROPS_REQUEST", "DeviceStartUpData", "DEVICESTARTUP", object.getSensorID());
		} catch (NotSerializableException e) {
			Logger.getLogger("rcerr").log(Level.SEVERE, "NotSerializableException while sending data to poller for sensorID: " + object.getSensorID(), e);
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public DataContainer processOnDemandData(DataContainer object) {
		return null;
	}

	@Override
	public int getModuleID() {
		return 3;
	}

	@Override
	public void shutDown() {
	}

}
