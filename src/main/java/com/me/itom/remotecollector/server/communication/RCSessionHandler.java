/*
 * Keeps one RCSession per sensor ID in a concurrent map, shared through a lazily created
 * singleton. Outbound data and files go either to one sensor's session or, when the target ID is
 * null, to every session already in the map. Sessions are created on first lookup, so sending to
 * or updating an unseen sensor ID registers a new session as a side effect. File sends are first
 * checked against the canonical application root directory and refused outside it.
 */
package com.me.itom.remotecollector.server.communication;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCSessionHandler {

	/**
	 * Keyed by sensor ID; computeIfAbsent in getRCSession makes creation atomic per key, so
	 * concurrent callers for the same ID share one session.
	 */
	private ConcurrentHashMap<String, RCSession> rcSessions = new ConcurrentHashMap();

	private static RCSessionHandler instance = null;

	private RCSessionHandler(){
	}

	/**
	 * Synchronized so concurrent first calls cannot build two handlers with separate session maps.
	 */
	public static synchronized RCSessionHandler getInstance(){
		if(instance == null){
			instance = new RCSessionHandler();
		}
		return instance;
	}

	public RCSession getRCSession(String sensorID){
		if(sensorID == null){
			OpManagerLogger.RC_OUT.log("Sensor ID is null. Cannot create RCSession.", 3);
			return null;
		}
		// Never returns null for a non-null ID: a missing entry is built with the
		// RCSession(String) constructor and stored.
		return rcSessions.computeIfAbsent(sensorID, RCSession::new);

	}

	public boolean sendDataToRemoteCollector(String targetSensorID , DataContainer data , int moduleID){
		boolean isSuccess = true;

		if (targetSensorID==null){
			//send to all sensors , all RCSession's
                        for(String sensorID : rcSessions.keySet()){
				RCSession session =getRCSession(sensorID);
				// &= does not short-circuit, so every session still gets the data after one fails;
				// the result is true only if all sends succeed, and true when the map is empty.
				isSuccess &= session.sendDataToRemoteCollector(data, moduleID);
			}
		}else{
			//send to the specific sensor's RCSession
			RCSession session = getRCSession(targetSensorID);
			isSuccess &= session.sendDataToRemoteCollector(data, moduleID);
		}

		return isSuccess;

	}

	protected boolean sendFileToRemoteCollector(String targetSensorID , String filePath, int moduleID , Properties fileProps)throws IOException
	{
		 // Create a File object from the path
        File srcFile = new File(filePath);
        File rootDir = new File(PureUtils.rootDir);

        // Only send files whose canonical path lies inside the root directory
        if (srcFile.getCanonicalPath().startsWith(rootDir.getCanonicalPath()+File.separator)) {
            Logger.getLogger("rcout").log(Level.INFO , "File path is valid and within the root directory: " + srcFile.getName());

			boolean isSuccess = true;
			if (targetSensorID==null){
				//send to all sensors , all RCSession's
				for(String sensorID : rcSessions.keySet()){
					RCSession session =getRCSession(sensorID);
					isSuccess &= session.sendFileToRemoteCollector(filePath, moduleID , fileProps);
				}
			}else{
				//send to the specific sensor's RCSession
				RCSession session = getRCSession(targetSensorID);
				isSuccess &= session.sendFileToRemoteCollector(filePath, moduleID , fileProps);
			}

			return isSuccess;
			    	
        }

		Logger.getLogger("rcout").log(Level.INFO , "File path is outside the root directory: " + filePath);
		return false;


	}


	/**
	 * Because getRCSession creates missing sessions, the warning branch is reached only for a null
	 * sensorID.
	 */
	public void updateRCSessionStatus(boolean status,String sensorID ){
		RCSession session = getRCSession(sensorID);
		if(session != null){
			session.setStatus(status);
		}
		else {
			Logger.getLogger("rcout").log(Level.WARNING, "RCSession for sensor ID " + sensorID + " does not exist.");
		}

	}


}
