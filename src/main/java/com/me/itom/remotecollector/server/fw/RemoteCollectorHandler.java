/*
 * Keeps topology objects of type RemoteCollector in step with the collector sensors: adding,
 * updating, deleting and querying them, and recording upgrade, encryption and status data around
 * those changes. Every lookup goes through appendProbeID, so the object name is the collector name
 * plus a suffix that depends on whether this server is a probe, the central server or a collector
 * server. The single instance waits in its constructor until the topology API is available and
 * then, on a probe only, starts a 15-minute job that pushes each sensor's last contact time to the
 * central server. Status value 5 is set on new objects, checked by isRemoteCollectorUp and turned
 * into the session flag by updateRemoteCollectorStatus.
 */
package com.me.itom.remotecollector.server.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sensor.beans.SensorBean;
import com.adventnet.sensor.util.SensorBeanUtil;
import com.me.itom.remotecollector.server.communication.RCSessionHandler;
import com.me.itom.remotecollector.server.deploy.RCDeployerConstants;
import com.me.itom.remotecollector.server.deploy.RCDeployerDBUtil;
import com.me.itom.remotecollector.server.model.RemoteCollector;
import com.me.itom.remotecollector.server.sm.RemoteCollectorSMUtil;
import com.me.itom.remotecollector.utils.RemotePollerDBHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeHandler;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteCollectorHandler {
	
	/**
	 * Set once by loadTopoAPI in the constructor and never null afterwards, so no method checks
	 * it.
	 */
	private TopoAPI api = null;
	/**
	 * Created lazily under the synchronized getInstance, so concurrent first calls share one
	 * instance and one sync schedule.
	 */
	private static RemoteCollectorHandler handler = null;
	private static final Logger RC_ERR = Logger.getLogger("rcerr");
	private static final Logger RC_OUT = Logger.getLogger("rcout");
	
	private RemoteCollectorHandler() {
		// Runs before the schedule so that the first sync run, which starts immediately, finds the
		// topology API already loaded.
		loadTopoAPI();
		scheduleLastContactTimeDataSync();
	}
	
	public static synchronized RemoteCollectorHandler getInstance() {
		if(handler == null) {
			handler = new RemoteCollectorHandler();
		}
		return handler;
	}
	/**
	 * Sets the collector type on the stored object, if both the sensor and its object exist. The
	 * poller cache is refreshed in every case, including a missing sensor or a failed update.
	 */
	public void updateCollectorType(final long collectorID, String collectorType){
		SensorBean sensor = SensorBean.getSensor(collectorID);
		if(null != sensor) {
			try {
				RemoteCollector remoteCollectorMO = (RemoteCollector) api.getByName(appendProbeID(sensor.getSensorName()));
				if(remoteCollectorMO != null) {
					remoteCollectorMO.setCollectorType(collectorType);
					api.updateObject(remoteCollectorMO);
				}
			} catch (Exception e) {
				RC_ERR.log(Level.SEVERE, "Error while updating collector type for sensor: "+sensor.getSensorName(), e);
			}
		}
		RCDBUtil.getInstance().refreshPollerCache();
	}
	
	/**
	 * Delete the RemoteCollector for the given sensorName.
	 * 
	 * @param collectorName the sensor name
	 * @return boolean
	 */
	public boolean deleteRemoteCollector(String collectorName) {
		
		// Deletes the object and then its devices by the ID read from it. The poller is removed
		// even when no object was found, and any exception returns false while keeping the steps
		// already done.
		RC_OUT.log(Level.SEVERE, "Deleting remoteCollector for sensor: {0}", new Object[]{collectorName});
		ManagedObject remoteCollectorMO = null;
		try {
			remoteCollectorMO = api.getByName(appendProbeID(collectorName));
			if(remoteCollectorMO != null) {
				Long collectorID = ((RemoteCollector) remoteCollectorMO).getRemoteCollectorID();
				api.deleteObject(remoteCollectorMO);
				RemotePollerDBHandler.getInstance().deleteRCDevices(collectorID);
			}
			RemoteCollectorSMUtil.getInstance().deletePoller(collectorName);
		} catch (Exception e) {
			RC_ERR.log(Level.SEVERE, "Error while deleting RemoteCollector for : "+collectorName, e);
			return false;
		}
		RC_OUT.log(Level.SEVERE, "RemoteCollector deleted successfully for : "+collectorName);
		return true;
	}

	/**
	 * Add new RemoteCollector for the given sensorBean <code>SensorBean</code>
	 * 
	 * @param sensor sensor bean
	 * @return boolean
	 */
	public boolean addRemoteCollector(SensorBean sensor) {
		RC_OUT.info("Adding remoteCollector for sensor: "+sensor.getSensorName());
		String name = sensor.getSensorName();
		ManagedObject remoteCollectorMO = null;
		try {
			remoteCollectorMO = api.getByName(appendProbeID(name));
			if(remoteCollectorMO == null) {
				RemoteCollector remoteCollector = new RemoteCollector();
				remoteCollector.setRemoteCollectorID(sensor.getSensorID());
				remoteCollector.setType("RemoteCollector");
				remoteCollector.setCollectorType(sensor.getSensorType());
				remoteCollector.setName(appendProbeID(name));
				remoteCollector.setRemoteCollectorName(name);
				remoteCollector.setIpAddress(sensor.getSensorIP());
				remoteCollector.setDisplayName(name);
				remoteCollector.setWebNMS(name);
				// Poll interval and the back-dated last update time both use 120000 ms, so a new
				// collector reads as last contacted one interval ago.
				remoteCollector.setPollInterval(120000);
				remoteCollector.setTester("usertest");
				remoteCollector.setUClass("com.me.itom.remotecollector.server.sm.RCSMProvider");
				remoteCollector.setLastUpdateTime(System.currentTimeMillis() - 120000);
				remoteCollector.setStatusPollEnabled(false);
				remoteCollector.setBuildNumber(sensor.getSensorBuildNo());
				// The MO ID comes from the MO details insert, so this must run after the fields
				// above are set and before addObject.
				Long moid = MODBUtil.getInstance().addMODetails(remoteCollector);
				remoteCollector.setMoID(moid);
				remoteCollector.setStatus(5);
				
				// On a probe the object also carries the probe and site IDs from the server
				// communication API.
				if(NmsUtil.isProbe){
					remoteCollector.setProbeID(NOCServerCommAPI.getInstance().getProbeID());
					remoteCollector.setSiteID(NOCServerCommAPI.getInstance().getSiteID());
				}
				RC_OUT.info("remoteCollector :: Props "+remoteCollector.getProperties());
				api.addObject(remoteCollector);
			}
			
			//add encryption key
			String rcENCkey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
			String serverEncKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
			EncryptDecryptUtil.getInstance().addNewEncryptionKey(sensor.getSensorID(), rcENCkey, serverEncKey);
			RC_OUT.log(Level.INFO, "Encryption keys added for sensor ID: " + sensor.getSensorID());
			RemoteCollectorSMUtil.getInstance().addSMPolledData(sensor.getSensorName());
			RC_OUT.log(Level.INFO, "SM polled data added for sensor name: " + sensor.getSensorName());
			// A sensor build below RC_RELEASE_BUILDNUMBER is stored with upgrade status 1, and the
			// same comparison below then sets its next upgrade version; other builds get status 0
			// and no further change.
			int updStatus = 0;
			if(sensor.getSensorBuildNo() < RCDeployerConstants.RC_RELEASE_BUILDNUMBER){
				updStatus = 1;
			}
			RCDeployerDBUtil.getInstance().addRCDeploymentData(sensor.getSensorID(), sensor.getSensorBuildNo(),updStatus);
			if(sensor.getSensorBuildNo() < RCDeployerConstants.RC_RELEASE_BUILDNUMBER){
				Map rcUpdDetails = RCDeployerDBUtil.getInstance().getUpgradePollerDetails();
				Properties updProps = (Properties) rcUpdDetails.get(sensor.getSensorID());
				if(updProps != null && !updProps.isEmpty()){
					updProps.setProperty("NEXT_UPGRADE_VERSION","3000");
				}
				RCDeployerDBUtil.getInstance().updatePollerDeploymentEntry(updProps);
			}
			RC_OUT.log(Level.INFO, "Poller deployment entry added for sensor ID: " + sensor.getSensorID()
					+ ", Build No: " + sensor.getSensorBuildNo());
			RCModulePropHandler.getInstance().addDefaultPropsToCollector(sensor.getSensorID());
			RC_OUT.log(Level.INFO, "Default properties added to collector for sensor ID: " + sensor.getSensorID());
			RCDBUtil.getInstance().refreshPollerCache();
		} catch (Exception e) {
			RC_ERR.log(Level.SEVERE, "Error while adding remoteCollector for sensor: "+sensor.getSensorName(), e);
			return false;
		}
		RC_OUT.log(Level.INFO, "remoteCollector added successfully for sensor: "+sensor.getSensorName());
		return true;
	}

	/**
	 * update  RemoteCollector for the given sensorName.
	 * 
	 * @param prop key value pair of properties
	 * @return boolean
	 */
	public boolean updateRemoteCollector(Properties prop) {
		String name = prop.getProperty("name");
		
		RemoteCollector remoteCollectorMO = null;
		try {
			// A name with no known sensor has no ID, no sensor and no upgrade details.
			Long sensorID = SensorBean.getSensorIDForName(name);
			SensorBean sensor = sensorID == null ? null : SensorBean.getSensor(sensorID);
			// getTimeDiff already removes rcTime, so the remove on the next line finds nothing;
			// timeDiff is "0" when rcTime was absent.
			String timeDiff = getTimeDiff(prop);
			prop.remove("rcTime");
			//The properties timeDiff is added to set the time difference between the RC and the NOC.
			prop.setProperty("timeDiff", timeDiff);
			Map rcUpdDetails = RCDeployerDBUtil.getInstance().getUpgradePollerDetails();
			Properties updProps = (Properties) rcUpdDetails.get(sensorID);
			if(updProps != null && !updProps.isEmpty()){
				String rcCurrentBuildNumber = prop.getProperty("buildNumber");
				String nextUpgradeVersion = updProps.getProperty("NEXT_UPGRADE_VERSION");
				String rcUpgradeVersion = updProps.getProperty("BUILD_NUMBER");
				boolean needTableUpdate = false;
				// Example: stored BUILD_NUMBER "2500", NEXT_UPGRADE_VERSION "3000", reported
				// buildNumber "3100". The first branch stores 3100, the second resets STATUS to 0
				// and clears the next version, and a single update writes both changes.
				if (!rcCurrentBuildNumber.trim().equals(rcUpgradeVersion.trim())){
					updProps.setProperty("BUILD_NUMBER",rcCurrentBuildNumber);
					needTableUpdate = true;
				}
				if(nextUpgradeVersion!=null && !nextUpgradeVersion.isEmpty() && Integer.parseInt(rcCurrentBuildNumber) >= Integer.parseInt(nextUpgradeVersion)){
					updProps.setProperty("STATUS",String.valueOf(0));
					updProps.setProperty("NEXT_UPGRADE_VERSION","");
					updProps.remove("DESCRIPTION");
					needTableUpdate = true;					
				}
				// The deployment entry is written only when at least one of the two branches
				// changed it.
				if (needTableUpdate){
					RCDeployerDBUtil.getInstance().updatePollerDeploymentEntry(updProps);
					RC_OUT.log(Level.INFO, "Poller deployment entry updated for sensor ID: " + sensor.getSensorID()
							+ ", Build No: " + rcCurrentBuildNumber);
				}
			}
			
			// A failed update or add still leaves the upgrade record already written above.
			remoteCollectorMO = (RemoteCollector) api.getByName(appendProbeID(name));
			if(remoteCollectorMO != null) {
				remoteCollectorMO.setProperties(prop);
				api.updateObject(remoteCollectorMO);
			}else {
				if(sensor != null) {
					addRemoteCollector(sensor);
				}
			}
			
		} catch (Exception e) {
			RC_ERR.log(Level.SEVERE, "Error while adding remoteCollector for sensor: "+name, e);
			return false;
		}
		RC_OUT.log(Level.SEVERE, "Remote Collector Properties are updated : "+name);
		return true;
	}

	/**
	 * Returns NOC time minus rcTime, truncated to whole minutes and given in milliseconds.
	 * Example: a difference of 150000 ms gives 2 minutes, returned as "120000"; a clock 150000 ms
	 * ahead of the NOC gives "-120000", since the division truncates toward zero.
	 */
	private String getTimeDiff(Properties prop) {
		long nocTime = System.currentTimeMillis();
		String rcTime = (String) prop.remove("rcTime");
		if(rcTime == null){
			rcTime = String.valueOf(nocTime);
		}
		long rcTimeMillis = Long.parseLong(rcTime);
		// difference rounded down to whole minutes, in milliseconds
		long diff = (nocTime - rcTimeMillis)/60000L;
		return String.valueOf(diff*60000L);
	}
	/**
	 * Load {@link TopoAPI}
	 */
	private void loadTopoAPI() {
		while ((api = (TopoAPI) NmsUtil.getAPI("TopoAPI")) == null) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {
			}
		}
	}
	/**
	 * Configured remote collectors details.
	 * 
	 * @return boolean
	 */
	public boolean isRemoteCollectorConfigured() {
		// True as soon as any sensor exists, whatever its state.
		return !SensorBean.getAllSensors().isEmpty();
	}
	
	public String getRegionIDforRemoteCollectorID(long remoteCollectorID){
		return  RCDBUtil.getInstance().getRegionID(remoteCollectorID);
	}
	public String getRegionIDForRemoteCollector(String remoteCollectorName) {
		ManagedObject remoteCollectorMO = null;
		try {
			remoteCollectorMO = api.getByName(appendProbeID(remoteCollectorName));
			// Returns the probe name resolved from the object's probe ID. Returns null when there is
			// no such object or one of the caught exceptions occurs.
			return remoteCollectorMO == null ? null : OpmeeHandler.getInstance().getProbeName(String.valueOf(remoteCollectorMO.getProbeID()));
		} catch (NmsStorageException | RemoteException | UserTransactionException e) {
			RC_ERR.log(Level.SEVERE, "Error while getting remoteCollector for sensor: "+remoteCollectorName, e);
		}
		return null;
	}
	
	/**
	 * Does nothing unless this server is a probe. The first run starts at once, then one every 15
	 * minutes on a single thread, so runs never overlap.
	 */
	public void scheduleLastContactTimeDataSync(){
		if (!NmsUtil.isProbe ) {
			RC_OUT.log(Level.INFO, "Scheduling last contact time data sync to Central [Not Started] ");
			return;
		}
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		
		scheduler.scheduleAtFixedRate(() -> {
			
			try {
				sendLastContactTimeDataToCentral();
			} catch (Exception e) {
				RC_OUT.log(Level.SEVERE, "Error while syncing last contact time data: " + e.getMessage(), e);
			}
			
		}, 0, 15, TimeUnit.MINUTES);
		
		RC_OUT.log(Level.INFO, "Scheduling last contact time data sync to Central every 15 minutes [Started] ");
	}
	
	/**
	 * Sends a map of sensor ID to last contacted time for every Netflow_sensor row whose STATE is
	 * not 1, tagged with configType RCLastContactTimeData so the receiver can tell it apart.
	 * Failures are logged and not retried until the next scheduled run.
	 */
	public void sendLastContactTimeDataToCentral(){
		try{
			String sensorTbl = "Netflow_sensor"; 
			SelectQueryImpl confSel = new SelectQueryImpl(new Table(sensorTbl));
			confSel.addSelectColumn(new Column(sensorTbl, "*"));
			Criteria c1 = new Criteria(new Column(sensorTbl, "STATE"),new Long(1),QueryConstants.NOT_EQUAL);
			confSel.setCriteria(c1);
			DataObject confDataObj = DataAccess.get(confSel);
			Iterator confIter = confDataObj.getRows(sensorTbl);
			Map<Long, Long> sensorMap = new HashMap<>();
			while(confIter.hasNext()) {
				Row sensorRow = (Row)confIter.next();
				Long sensorID = (Long)sensorRow.get("SENSOR_ID");
				Long time = (Long)sensorRow.get("LAST_CONTACTED_TIME");
				// Sensor IDs are map keys, so a repeated ID keeps the time from the last row read.
				sensorMap.put(sensorID, time);
			}
			com.me.opmanager.extranet.remote.communication.fw.DataObject dObj = DataObjectUtil.getDataObject(sensorMap);
			Properties properties = new Properties();
			properties.setProperty("configType", "RCLastContactTimeData");
			dObj.setUserProperties(properties);
			ITOMEEDataTransfer.getInstance().sendData(dObj, 416, 2);
			RC_OUT.log(Level.INFO,"Last contact time data sent to Central successfully.");
		}catch(Exception e) {
			RC_ERR.log(Level.SEVERE,"Error while sending last contact time data to Central.", e);
		}
	}
	/**
	 * A non-numeric ID throws NumberFormatException, since the parse happens before the try; an
	 * unknown sensor or missing object changes nothing.
	 */
	public void updateLastContactTime(String remoteCollectorID, long time) {
		SensorBean sensor = SensorBean.getSensor(Long.parseLong(remoteCollectorID));
		if(sensor != null) {
			ManagedObject remoteCollectorMO = null;
			try {
				remoteCollectorMO = api.getByName(appendProbeID(sensor.getSensorName()));
				if(remoteCollectorMO != null) {
					((RemoteCollector) remoteCollectorMO).setLastUpdateTime(time);
					api.updateObject(remoteCollectorMO);
				}
			} catch (Exception e) {
				RC_ERR.log(Level.SEVERE, "Error while updating last contact time for sensor: "+sensor.getSensorName(), e);
			}
		}
		
	}

	/**
	 * Returns the RemoteCollector Object
	 * @param rcName
	 * @return
	 */
	public RemoteCollector getRemoteCollector(String rcName) {
		return getRemoteCollector(rcName, true);	
	}
	
	/**
	 * Returns the RemoteCollector Object
	 * @param rcName
	 * @param appendProbeID
	 * @return
	 */
	public RemoteCollector getRemoteCollector(String rcName, boolean appendProbeID) {
		RemoteCollector remoteCollectorMO = null;
		try {
			String rcMoName = rcName;
			if(appendProbeID) {
				rcMoName = appendProbeID(rcName);
			}
			remoteCollectorMO = (RemoteCollector) api.getByName(rcMoName);
		} catch (Exception e) {
			RC_ERR.log(Level.SEVERE, "Error while updating last contact time for RemoteCollector: "+rcName, e);
		}
		if(remoteCollectorMO == null) {
			RC_ERR.log(Level.WARNING, "Remote Collector not found for name: "+rcName);
			return null;
		}else {
			return remoteCollectorMO;
		}
	}

	/**
	 * Resolves the collector name from the database by ID and then looks it up with the probe
	 * suffix added.
	 */
	public RemoteCollector getRemoteCollectorforID(final String remoteCollectorID){
		String pollerName = RCDBUtil.getInstance().getCollectorName(Long.parseLong(remoteCollectorID));
		return getRemoteCollector(pollerName);
	}
	
	/**
	 * checkOut locks the object, and the finally block unlocks it even when the status update
	 * fails. The session status is set from status == 5 after that, whether or not the object
	 * update succeeded.
	 */
	public void updateRemoteCollectorStatus(int status, final long collectorID) {
		String pollerName = RCDBUtil.getInstance().getCollectorName(collectorID);
		RemoteCollector remoteCollectorMO = null;
		try {
			remoteCollectorMO = (RemoteCollector) api.checkOut(appendProbeID(pollerName));
			remoteCollectorMO.setStatus(status);
			api.updateObject(remoteCollectorMO, true, true);
		} catch (Exception e) {
			RC_ERR.log(Level.SEVERE, "Error while updating last contact time for sensor: "+pollerName, e);
		} finally {
			try {
				api.unlock(remoteCollectorMO);
			} catch (RemoteException e) {
				RC_ERR.log(Level.SEVERE, "Exception while unlocking the Remote Collector MO :: ",e);
			}
		}
		RCSessionHandler.getInstance().updateRCSessionStatus(status == 5 , String.valueOf(collectorID));
	}
	
	/**
	 * The suffix must match the one used when the object was added, or getByName finds nothing.
	 * The probe key, the database probe ID for the collector, or the collector server's ID is
	 * used, tried in that order; otherwise the name is returned unchanged.
	 */
	public String appendProbeID(String collectorName) {
		if(NmsUtil.isProbe) {
			return collectorName+"."+NmsUtil.getProbeKey();
		}else if(NmsUtil.isCentral) {
			return collectorName+"."+RCDBUtil.getInstance().getProbeID(collectorName);
		}else if(NFAEEUtil.getInstance().isCollectorServer()) {
			return collectorName+"."+NFAEEConstants.collDetails.getCollID();
		}else {
			return collectorName;
		}
	}
	
	/**
	 * All three must hold: the object exists with status 5, the sensor is in the sensor bean map,
	 * and its sensor state is 0. The null check comes first so getStatus is never called on a
	 * missing object.
	 */
	public boolean isRemoteCollectorUp(String rcID) {
		RemoteCollector remoteCollector = getInstance().getRemoteCollectorforID(rcID);
		return remoteCollector != null && remoteCollector.getStatus() == 5 
		&& SensorBeanUtil.getInstance().sensorBeanMap.containsKey(Long.parseLong(rcID)) 
		&& ((SensorBean) SensorBeanUtil.getInstance().sensorBeanMap.get(Long.parseLong(rcID))).getSensorState() == 0L;
	}
}
