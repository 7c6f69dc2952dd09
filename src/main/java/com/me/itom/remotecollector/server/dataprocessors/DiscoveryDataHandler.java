/*
 * Applies discovery results sent by remote pollers under module ID 5, dispatching on the
 * container's request type to add a device, rediscover one, store device metrics or pass
 * discovery-filter data to a category poller. Queued and on-demand deliveries share the same
 * dispatch and both swallow exceptions and return null. Metrics handling stores each device's new
 * metrics, updates CLI MAC address and serial number when supplied, and raises hardware-change
 * events by comparing the metrics read before and after storing. Registration with
 * ModuleRegistryHandler happens in the constructor on the first getInstance call.
 */
package com.me.itom.remotecollector.server.dataprocessors;

import com.adventnet.me.opmanager.discovery.InventoryCollection;
import com.adventnet.me.opmanager.inventorymetricsdiscovery.DeviceMetrics;
import com.adventnet.me.opmanager.inventorymetricsdiscovery.DeviceMetricsHandler;
import com.adventnet.me.opmanager.inventorymetricsdiscovery.DeviceMetricsUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.poll.CategoryPoller;
import com.adventnet.me.opmanager.server.util.CustomFieldsUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class DiscoveryDataHandler implements ModuleDataProcessorIfc {

	private static DiscoveryDataHandler handler = null;

	private DiscoveryDataHandler() {
		try {
			ModuleRegistryHandler.registerForProcessing(5, this);
		} catch (Exception e) {
			Logger.getLogger("rcout").severe("Error while registering DiscoveryDataHandler: " + e.getMessage());
		}

	}

	public static DiscoveryDataHandler getInstance() {
		if (handler == null) {
			handler = new DiscoveryDataHandler();
		}
		return handler;
	}

	@Override
	public Properties processData(DataContainer object) throws Exception{
		try{
			if (object.getObjectData() == null) {
				Logger.getLogger("rcout").severe("Received null object data in DiscoveryDataHandler ");
				return null;
			}
			Logger.getLogger("rcout").info("Processing DiscoveryDataHandler for request type: " + object.getRequestType());
			// Arrow cases do not fall through and unknown request types match nothing, so they are
			// silently ignored; a null request type makes the switch throw NullPointerException,
			// which the catch below logs.
			switch (object.getRequestType()) {
				case "ADDDEVICE" -> {
					processAddDevice(object);
				}
				case "REDISCOVERDEVICE" -> {
					processRediscoverDevice(object);
				}
				case "DEVICEMETRICS" -> {
					processDeviceMetrics(object);
				}

				case "DISCOVERYFILTER" -> {
					processDiscoveryFilter(object);
				}
			}	
		}
		catch(Exception e){
			// Exceptions are logged and swallowed here, so the caller always gets null and never
			// sees a failure.
			Logger.getLogger("rcerr").severe("Error processing DiscoveryDataHandler: " + e.getMessage());
			e.printStackTrace();
		}



		return null;
	}

	private void processAddDevice(DataContainer object) {
		List<Object> data = (List<Object>) object.getObjectData();
		Long pollerID = Long.valueOf(object.getSensorID());
		// The payload must be a List with the discovery profile properties at index 0 and the
		// device properties at index 1; a shorter list throws IndexOutOfBoundsException, caught by
		// the calling dispatcher.
		Properties profileProps = (Properties) data.get(0);
		Properties deviceProp = (Properties) data.get(1);
		DiscoveryUtil.getInstance().processPollerData(deviceProp, profileProps, pollerID);


	}

	private void processRediscoverDevice(DataContainer object) {
		List<Object> data = (List<Object>) object.getObjectData();
		Long pollerID = Long.valueOf(object.getSensorID());
		Properties profileprops = (Properties) data.get(0);
		// Only the profileID entry of the profile properties is passed on, not the whole set as in
		// processAddDevice.
		String profileId = (String) profileprops.get("profileID");
		Properties deviceProp = (Properties) data.get(1);
		DiscoveryUtil.getInstance().processRediscoveryData(deviceProp, profileId, pollerID);

	}

	private void processDeviceMetrics(DataContainer object) {
		ArrayList<Properties> devList = (ArrayList<Properties>) object.getObjectData();
		if (devList == null || devList.isEmpty()) {
			Logger.getLogger("rcerr").severe("Received empty device metrics data in DiscoveryDataHandler");
			return;
		}
		for (Properties prop : devList) {
			Map data = new HashMap();
			// The CLI values are removed from prop so they are not stored with the metrics; if
			// only one is present the other is recorded as a null value in data.
			if (prop.getProperty("CLIMACADDRESS") != null || prop.getProperty("CLISERIALNUMBER") != null) {
				data.put("MACADDRESS", prop.remove("CLIMACADDRESS"));
				data.put("SERIALNUMBER", prop.remove("CLISERIALNUMBER"));
			}

			DeviceMetricsHandler metricHandler = new DeviceMetricsHandler();
			DeviceMetrics deviceMetrics = new DeviceMetrics(prop);
			// LAST_UPDATED_TIME must use the JDBC timestamp format yyyy-mm-dd hh:mm:ss[.f];
			// anything else throws IllegalArgumentException, which ends the loop and is logged by
			// the dispatcher, leaving later devices unprocessed.
			Timestamp st = Timestamp.valueOf(prop.getProperty("LAST_UPDATED_TIME"));
			// Read before storeMetricInfo so it holds the metrics saved earlier; the copy read
			// after storing is compared against it to detect hardware changes.
			DeviceMetrics prevDeviceMetrics = DeviceMetricsUtil.getDeviceMetricsInfo(prop.getProperty("deviceName"));
			metricHandler.storeMetricInfo(prop.getProperty("deviceName"), deviceMetrics, st, prop);
			String [] deviceNames = {prop.getProperty("deviceName")};
			try{
				CustomFieldsUtil.getInstance().addCustomField(deviceNames);    
			}catch(Exception e){
				Logger.getLogger("rcerr").severe("Error while adding custom fields for device: " + prop.getProperty("deviceName"));
				e.printStackTrace();
			}
			OpManagerObject opmobj =null;
			// The topology lookup runs only when CLI MAC or serial values arrived; otherwise
			// opmobj stays null until the hardware-change branch needs it.
			if(!data.isEmpty()){
			try{
			TopoAPI topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			opmobj = (OpManagerObject) topoapi.getByName(prop.getProperty("deviceName"));
			if(opmobj == null){
				Logger.getLogger("rcerr").severe("OpManagerObject is null for device: " + prop.getProperty("deviceName"));
				// The rest of this device is skipped; later devices in the list are still processed.
				continue;
			}
			InventoryCollection.getInstance().checkandUpdateCLIMacAddressAndSerial(opmobj, data);
			}catch(Exception e){
				Logger.getLogger("rcerr").severe("Error while updating CLIMACADDRESS and CLISERIALNUMBER for device: " + prop.getProperty("deviceName"));
				e.printStackTrace();
			}
			}

			if(prevDeviceMetrics != null)
			{
				DeviceMetrics currDeviceMetrics = DeviceMetricsUtil.getDeviceMetricsInfo(prop.getProperty("deviceName"));
				try{
					// Reuses the object found for the CLI update and looks it up only if that step
					// did not run or failed.
					if(opmobj == null)
					{
						TopoAPI topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
						opmobj = (OpManagerObject) topoapi.getByName(prop.getProperty("deviceName"));
					}
				}
				catch(Exception e)
				{
					// Wrapping in RuntimeException sends the failure to the dispatcher's catch,
					// abandoning the remaining devices in this batch.
					throw new RuntimeException(e);
				}
				DeviceMetricsUtil.generateEventForHardwareChange(opmobj, currDeviceMetrics, prevDeviceMetrics);
			}
		}


	}

	private void processDiscoveryFilter(DataContainer object){
		try{
			Properties prop = (Properties) object.getObjectData();
			if (prop == null || prop.isEmpty()) {
				return;
			}
			// Removing category leaves only the filter data for the poller; a missing category
			// makes toLowerCase throw NullPointerException, which is printed below and ends
			// processing.
			String category = (String) prop.remove("category");
			CategoryPoller poller = CategoryHandler.getInstance().getCategoryPoller(category.toLowerCase());
			// Categories with no registered poller are skipped without logging.
			if (poller != null) {
				poller.processRemotePollerData(prop);
			}

		}
		catch(Exception e){
			e.printStackTrace();
		}


	}

	@Override
	public DataContainer processOnDemandData(DataContainer object) throws Exception {
		try{
			// Handles the same request types as processData with the same swallow-and-return-null
			// behaviour, so on-demand callers never receive a DataContainer.
			if (object.getObjectData() == null) {
				Logger.getLogger("rcout").severe("Received null object data in DiscoveryDataHandler for on-demand processing");
				return null;
			}
			switch (object.getRequestType()) {
				case "ADDDEVICE" -> {
					processAddDevice(object);
				}
				case "REDISCOVERDEVICE" -> {
					processRediscoverDevice(object);
				}
				case "DEVICEMETRICS" -> {
					processDeviceMetrics(object);
				}

				case "DISCOVERYFILTER" -> {
					processDiscoveryFilter(object);
				}
			}	
		}
		catch(Exception e){
			Logger.getLogger("rcerr").severe("Error processing on-demand DiscoveryDataHandler: " + e.getMessage());
			e.printStackTrace();
		}



		return null;
	}

	@Override
	public int getModuleID() {
		return 5;
	}

	@Override
	public void shutDown() {

	}

}
