/*
 * Implements the collector exchange on top of per-sensor sessions from RCSessionHandler. Incoming
 * containers take one of two paths: priority 0 is answered at once by a pooled on-demand
 * processor, and anything else is queued to RCDataPoolHandler with no reply. Outgoing data and
 * files are read from the sensor's session, and the delete calls clear them there. Once shutDown
 * is called, further incoming data is refused.
 */
package com.me.itom.remotecollector.server.communication;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.itomagent.remotecollector.datatransfer.handler.OnDemandDataProcessor;
import com.me.itomagent.remotecollector.datatransfer.handler.OnDemandDataProcessorPool;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

public class RCDataHandlerImpl implements RCDataHandlerIFC{

	/**
	 * Shared by all on-demand requests; each borrowed processor is returned in the finally block
	 * of sendDataToServer.
	 */
	private OnDemandDataProcessorPool processorPool = new OnDemandDataProcessorPool(5);
	private static RCDataHandlerImpl instance = null;
	private boolean shutDownSignal = false;

	private RCDataHandlerImpl() {

		initialize();
	}

	/**
	 * Created on first call; the constructor also makes sure the RCDataPoolHandler singleton
	 * exists.
	 */
	public static synchronized RCDataHandlerIFC getInstance() {
		if(instance == null) {
			instance = new RCDataHandlerImpl();
		}
		return instance;
	}

	private void initialize() {
		RCDataPoolHandler.getInstance();
	}
	
	@Override
	public DataContainer sendDataToServer(DataContainer data, String sensorID) throws IllegalStateException {
		if(shutDownSignal) {
			throw new IllegalStateException("RemoteCollectorDataHandler is already shut down");
		}
		if(!data.getSensorID().equals(sensorID)) {
			throw new IllegalStateException("Authenticated RC ID and Data RC ID are not same");
		}
		RCSessionHandler.getInstance().getRCSession(sensorID);
		if(data.getDataPriority() == 0) {
			// Priority 0 marks on-demand data, answered directly.
			OpManagerLogger.RC_OUT.log("Received On Demand Data for Sensor ID: "+sensorID, 3);
			OnDemandDataProcessor processor = null;
			try {
				processor = processorPool.acquire();
				DataContainer outputData = processor.processOnDemandData(data);
				if(outputData != null) {
					return outputData;
				} else {
					OpManagerLogger.RC_OUT.log("On Demand Data Processing returned null for Sensor ID: "+sensorID+" :: Incoming Object ID :: "+data.getNotificationType(), 3);
					return null;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if(processor != null) {
					processorPool.release(processor);
				}
			}
		}

		if(!RCDataPoolHandler.getInstance().isInitialized()) {
			throw new IllegalStateException("RCDataPoolHandler is not initialized");
		}
		// A sensor ID that is not a decimal long throws NumberFormatException here.
		RCDataPoolHandler.getInstance().sendDataToServer(Long.parseLong(sensorID), data);
		return null;
	}


	@Override
	public DataContainer sendDataToRemoteCollector(String sensorID) {

		RCSession session = RCSessionHandler.getInstance().getRCSession(sensorID);
		DataContainer storedData = session.getStoredData();
		if(storedData != null) {
			return storedData;
		}
		session.waitForData();
		return session.getStoredData();
	}


	@Override
	public void deleteData(String sensorID) {

		RCSession session = RCSessionHandler.getInstance().getRCSession(sensorID);
		session.deleteData();
	}


	@Override
	public void shutDown() {
		// Only sendDataToServer checks this flag, so reads and deletes keep working after
		// shutdown.
		shutDownSignal = true;
		RCDataPoolHandler.getInstance().shutDown();

	}

	@Override
	public String sendFileToRemoteCollector(String sensorID) {

		RCSession session = RCSessionHandler.getInstance().getRCSession(sensorID);
		// Returns the session's stored file value as it is.
		return session.getStoredFile();
	}

	@Override
	public void deleteFile(String sensorID) {
		RCSession session = RCSessionHandler.getInstance().getRCSession(sensorID);
		session.deleteFile();
	}

}
