/*
 * Gives other server code static entry points for pushing data and files out to remote collectors.
 * Data is wrapped in a DataContainer and handed to RCSessionHandler per target ID. A null target
 * ID broadcasts to every sensor that SensorBean knows, and the multi-target forms AND the
 * per-target results together. The pushing methods are static synchronized, so they run one at a
 * time across the class. The two on-demand methods are not synchronized; they borrow a worker from
 * RCOnDemandRequestManager and return its result.
 */
package com.me.itom.remotecollector.server.communication;

import com.adventnet.sensor.beans.SensorBean;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;

import java.io.IOException;
import java.io.NotSerializableException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class DataTransferAPIs {
	
	/**
	 * Sends with encryption off and no user properties, through the overloads below.
	 */
	public static synchronized boolean sendData(Object moduleData, int notificationType, int priority
			, String uniqueIdentifier, String requestType, String moduleType, String assetId) throws NotSerializableException {
		return sendData(moduleData, notificationType, priority, uniqueIdentifier, requestType, moduleType, assetId, false);
	}
	
	/**
	 * Same as the full form with user properties left null, which the full form then replaces with
	 * an empty set.
	 */
	public static synchronized boolean sendData(Object moduleData, int notificationType, int priority
			, String uniqueIdentifier, String requestType, String moduleType, String assetId, boolean doEncryption) throws NotSerializableException {
		return sendData(moduleData, notificationType, priority, uniqueIdentifier, requestType, moduleType, assetId, doEncryption, null);
	}
	
	/**
	 * Builds one container and reuses it for every target. For a single asset it returns the
	 * session handler's result; for a broadcast it returns true only if every send returned true.
	 */
	public static synchronized boolean sendData(Object moduleData, int notificationType, int priority
			, String uniqueIdentifier, String requestType, String moduleType, String assetId, boolean doEncryption, Properties userProps) throws NotSerializableException {
		DataContainer dc = DataContainerUtil.getDataContainer(moduleData, uniqueIdentifier, requestType, moduleType, doEncryption);
		// Ensures the container always carries a non-null properties object.
		if(userProps == null) {
			userProps = new Properties();
		}
		dc.setUserProperties(userProps);
		dc.setDataPriority(priority);
		if(assetId == null){
			// No target given: send to every known remote collector.
			boolean success = true;
			// Keys are sensor IDs as Long and are turned into strings to match the single-asset
			// call; an empty map sends nothing and returns true.
			LinkedHashMap remoteCollectors = SensorBean.getAllSensors();
			Set<Long> keySet = remoteCollectors.keySet();
			for (Iterator<Long> iterator = keySet.iterator(); iterator.hasNext();) {
				Long key = iterator.next();
				// The non-short-circuit &= still tries every remaining collector after a failure,
				// e.g. results true, false, true give false with all three sent.
				success &= RCSessionHandler.getInstance().sendDataToRemoteCollector(String.valueOf(key), dc, notificationType);
			}
			return success;
		}
		return RCSessionHandler.getInstance().sendDataToRemoteCollector(assetId, dc, notificationType);
	}
	
	/**
	 * Uses the container factory without the encryption flag and sets no user properties; an empty
	 * set returns true without sending anything.
	 */
	public static synchronized boolean sendDataToRemoteCollectors(Object moduleData, int notificationType, int priority
			, String uniqueIdentifier, String requestType, String moduleType, Set<String> assetIds) throws NotSerializableException {
		DataContainer dc = DataContainerUtil.getDataContainer(moduleData, uniqueIdentifier, requestType, moduleType);
		dc.setDataPriority(priority);
		boolean success = true;
		for (String fileSensorID : assetIds) {
			success &= RCSessionHandler.getInstance().sendDataToRemoteCollector(fileSensorID, dc, notificationType);
		}
		return success;
	}
	
	/**
	 * Sends one file to one collector, replacing a null property set with an empty one first.
	 */
	public static synchronized boolean sendFileToRemoteCollectors(String filePath, int notificationType, String assetId, Properties fileProp) throws IOException {
		if(fileProp == null) {
			fileProp = new Properties();
		}
		return RCSessionHandler.getInstance().sendFileToRemoteCollector(assetId, filePath, notificationType, fileProp);
		
	}
	
	/**
	 * Passes fileProp through as given for each ID and keeps sending after a failure; the result
	 * is true only if every send succeeded.
	 */
	public static synchronized boolean sendFileToRemoteCollectors(String filePath, int notificationType, Set<String> assetIds, Properties fileProp) throws IOException {
		boolean success = true;
		for (String fileSensorID : assetIds) {
			success &= RCSessionHandler.getInstance().sendFileToRemoteCollector(fileSensorID, filePath, notificationType, fileProp);
		}
		return success;
	}
	
	/**
	 * Same loop for numeric IDs, each unboxed and converted to its string form before sending; a
	 * null element in the list fails on unboxing.
	 */
	public static synchronized boolean sendFileToRemoteCollectors(String filePath, int notificationType, List<Long> assetIds, Properties fileProp) throws IOException {
		boolean success = true;
		for (long fileSensorID : assetIds) {
			success &= RCSessionHandler.getInstance().sendFileToRemoteCollector(String.valueOf(fileSensorID), filePath, notificationType, fileProp);
		}
		return success;
	}

	/**
	 * Returns the worker's result for the request; if the manager hands back no worker it fails at
	 * once with a plain Exception.
	 */
	public static Object sendOnDemandDataToRemoteCollectors(Object moduleData, int notificationType, String uniqueIdentifier, String requestType, String moduleType, String assetId) throws Exception {
	
		RCOnDemandRequestManager.RequestWorker worker = RCOnDemandRequestManager.getInstance().getWorker();
		if(worker != null) {
			worker.prepare(moduleData, notificationType, uniqueIdentifier, requestType, moduleType, assetId);
			return worker.sendRequest();
		} else {
			throw new Exception("No available workers to process the request");
		}
	}
	
	/**
	 * Same as above, but passes timeout to the worker's send, which decides its unit and what
	 * happens on expiry.
	 */
	public static Object sendOnDemandDataToRemoteCollectors(Object moduleData, int notificationType, String uniqueIdentifier, String requestType, String moduleType, String assetId, int timeout) throws Exception {
		RCOnDemandRequestManager.RequestWorker worker = RCOnDemandRequestManager.getInstance().getWorker();
		if(worker != null) {
			worker.prepare(moduleData, notificationType, uniqueIdentifier, requestType, moduleType, assetId);
			return worker.sendRequest(timeout);
		} else {
			throw new Exception("No available workers to process the request");
		}
	
	}
}
