/*
 * Declares server-side operations for exchanging data containers and files with a remote collector
 * identified by its sensor ID.
 */
package com.me.itom.remotecollector.server.communication;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

public interface RCDataHandlerIFC {

	DataContainer sendDataToServer(DataContainer data, String sensorID);

	DataContainer sendDataToRemoteCollector(String sensorID);

	void deleteData(String sensorID);

	void shutDown();
	
	String sendFileToRemoteCollector(String sensorID);

	void deleteFile(String assetId);
	

}
