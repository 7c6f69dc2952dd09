/*
 * Loads remote collector records from the database into an in-memory cache keyed by collector ID,
 * along with lookup maps between collector ID, display name and probe ID, and answers lookups,
 * status updates, API payloads, permission checks and probe deletion from them. The single loader
 * is refreshPollerCache: it clears every lookup map and refills them from the Netflow_Sensor table
 * on a Netflow reporting server, or from ManagedObject joined to RemoteCollector otherwise. It
 * also sets the global mini-poller flag. getAllPollerDetails and getRegionID reload on an empty
 * cache or an unknown ID, and getPollerDetailsForAPI always reloads first. The one shared instance
 * is created lazily, and creating it runs the first load.
 */
package com.me.itom.remotecollector.server.fw;

import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nfg.util.NFGDetails;
import com.adventnet.nfg.util.NFGUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.sensor.beans.SensorBean;
import com.adventnet.sensor.util.SensorUtil;
import com.me.itom.remotecollector.server.communication.RCSessionHandler;
import com.me.itom.remotecollector.server.deploy.RCDeployerConstants;
import com.me.itom.remotecollector.server.deploy.RCDeployerDBUtil;
import com.me.itom.remotecollector.utils.RemotePollerDBHandler;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class RCDBUtil {
	private static RCDBUtil instance;
	/**
	 * Collector ID string to that collector's detail map, with keys such as id, type, status,
	 * state and buildVer; the LinkedHashMap keeps row order, which on the join path follows the
	 * query's ORDER BY display name.
	 */
	private Map<String, Map<String, Object>> pollerCache = Collections
			.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
	private Map<String, String> pollerIDVsPollerName = Collections
			.synchronizedMap(new ConcurrentHashMap<String, String>());
	/**
	 * Display name to probe ID string; on a Netflow reporting server every value is "0".
	 */
	private Map<String, String> pollerNameVsRegionID = Collections
			.synchronizedMap(new ConcurrentHashMap<String, String>());
	private Map<String, String> pollerNameVsPollerID = Collections
            .synchronizedMap(new ConcurrentHashMap<String, String>());
	/**
	 * Probe ID to the collector IDs loaded for it, in row order; deleteProbe walks these lists.
	 */
	private Map<String, List<String>> probeIDVsPollerIDs = Collections.synchronizedMap(new ConcurrentHashMap<String, List<String>>());
	/**
	 * Written only by updateLastDataProcessedTime and, unlike the other maps, never cleared by
	 * refreshPollerCache.
	 */
	private Map<String,Long> rcLastDataProcessedTime = Collections.synchronizedMap(new ConcurrentHashMap<String,Long>());

	/**
	 * Synchronized so concurrent first calls still create one instance; that first call pays for a
	 * full database load through the constructor.
	 */
	public static synchronized RCDBUtil getInstance() {
		if (RCDBUtil.instance == null) {
			RCDBUtil.instance = new RCDBUtil();
		}
		return RCDBUtil.instance;
	}

	private RCDBUtil() {
		refreshPollerCache();
	}

	/**
	 * Reloads only when the cache is empty, so an empty table means a query on every call; the
	 * live cache is returned, so changes made through updatePollerStatus show up in it and changes
	 * by the caller alter the cache.
	 */
	public Map<String, Map<String, Object>> getAllPollerDetails() {
		if (pollerCache.isEmpty()) {
			refreshPollerCache();
		}
		return pollerCache;
	}

	/**
	 * Synchronized on the instance so two reloads never interleave; the readers that lock only a
	 * map's own monitor are not held off by this.
	 */
	public synchronized void refreshPollerCache() {
	    // All maps are emptied before the query, so if a row fails partway, the maps keep only the
	    // rows read before it.
	    pollerCache.clear();
        pollerIDVsPollerName.clear();
        pollerNameVsRegionID.clear();
        pollerNameVsPollerID.clear();
        probeIDVsPollerIDs.clear();
	    boolean isMiniPollerEnabled = false; // Initialize as false
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String query = "SELECT mo.NAME, mo.DISPLAYNAME, mo.PROBEID, mo.STATUS, lp.OSNAME, lp.IPADDRESS, lp.COLLECTOR_TYPE as sensorType, lp.ID as pollerID, lp.BUILD_NO as buildNumber, lp.lastUpdateTime FROM ManagedObject mo INNER JOIN RemoteCollector lp ON mo.MOID = lp.MOID WHERE TYPE='RemoteCollector' ORDER BY LOWER(mo.DISPLAYNAME) ASC";
			boolean isNetflowRS = false;
			// The Netflow_Sensor table has no probe column, so that branch fixes probeID to "0".
			if(NmsUtil.isNetFlow && NFAEEUtil.getInstance().isReportingServer()){
				query = "SELECT * from Netflow_Sensor";
				isNetflowRS = true;
			}
			ps = NmsUtil.relapi.getPreparedStatement(query);
			 rs = NmsUtil.relapi.executeQuery(ps);
			 if(isNetflowRS){
			     while (rs.next()) {
			         Map<String, Object> pDetails = new HashMap<>();
			         String name = rs.getString("SENSOR_NAME");
			         String displayName = rs.getString("SENSOR_NAME");
			         String probeID = "0";
			         String osName = rs.getString("SENSOR_OS");
			         String ipAddress = rs.getString("SENSOR_IP");
			         String sensorType = rs.getString("SENSOR_TYPE");
			         String pollerID = rs.getString("SENSOR_ID");
			         String buildNumber = rs.getString("BUILD_NO");
			         String lastUpdateTime = rs.getString("LAST_CONTACTED_TIME");
			         // Here STATE 0 counts as up, while the join path treats STATUS 5 as up; both
			         // store the string state "0" for up and "2" otherwise.
			         boolean status = rs.getInt("STATE") == 0;

			         pDetails.put("name", name);
			         pDetails.put("displayName", displayName);
			         pDetails.put("probeID", probeID);
			         pDetails.put("status", status);
			         pDetails.put("state", status?"0":"2");
			         pDetails.put("osName", osName);
			         pDetails.put("ip", ipAddress);
			         pDetails.put("type", sensorType);
			         pDetails.put("id", pollerID);
			         // Long.parseLong and Long.valueOf throw on a null or non-numeric ID, build
			         // number or timestamp; the exception leaves the loop and is logged below, and
			         // the remaining rows stay unloaded.
			         pDetails.put("deviceCount", RemotePollerDBHandler.getInstance().getDeviceCountForCollector(Long.parseLong(pollerID)));
			         pDetails.put("buildVer", Long.valueOf(buildNumber));
			         pDetails.put("buildno", SensorUtil.getInstance().getNPSVersion(buildNumber));
			         // The raw epoch-millisecond string is kept, while lastContactTime holds it
			         // formatted in the JVM's default zone and locale, e.g. 0 becomes "01 Jan 1970
			         // 00:00" under UTC.
			         pDetails.put("lastContactTimeInMills", lastUpdateTime);
			         DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
			         Date date = new Date(Long.parseLong(lastUpdateTime));
			         pDetails.put("lastContactTime", dateFormat.format(date));
			         pollerCache.put(pollerID, pDetails);
			         pollerIDVsPollerName.put(pollerID, displayName);
			         pollerNameVsRegionID.put(displayName, probeID);
			         pollerNameVsPollerID.put(displayName, pollerID);
			         // The first row seen for a probe creates its list, so later rows for the same
			         // probe append to it.
			         if(probeIDVsPollerIDs.get(probeID) == null){
			        	 probeIDVsPollerIDs.put(probeID, new ArrayList<>());
			         }
			         probeIDVsPollerIDs.get(probeID).add(pollerID);
			         // Each loaded status is pushed to the session handler as it is read.
			         RCSessionHandler.getInstance().updateRCSessionStatus(status, pollerID);

			         // Check for mini poller in sensorType
			         if (Arrays.stream(sensorType.split(",")).anyMatch(s -> s.trim().equals("3"))) {
			             isMiniPollerEnabled = true;
			         }
			     }
			 }else{
			     while (rs.next()) {
			         Map<String, Object> pDetails = new HashMap<>();
			         String name = rs.getString("NAME");
			         String displayName = rs.getString("DISPLAYNAME");
			         String probeID = rs.getString("PROBEID");
			         String osName = rs.getString("OSNAME");
			         String ipAddress = rs.getString("IPADDRESS");
			         String sensorType = rs.getString("sensorType");
			         String pollerID = rs.getString("pollerID");
			         String buildNumber = rs.getString("buildNumber");
			         String lastUpdateTime = rs.getString("lastUpdateTime");
			         boolean status = rs.getInt("STATUS") == 5;

			         pDetails.put("name", name);
			         pDetails.put("displayName", displayName);
			         pDetails.put("probeID", probeID);
			         pDetails.put("status", status);
			         pDetails.put("state", status?"0":"2");
			         pDetails.put("osName", osName);
			         pDetails.put("ip", ipAddress);
			         pDetails.put("type", sensorType);
			         pDetails.put("id", pollerID);
			         pDetails.put("deviceCount", RemotePollerDBHandler.getInstance().getDeviceCountForCollector(Long.parseLong(pollerID)));
			         pDetails.put("buildVer", Long.valueOf(buildNumber));
			         pDetails.put("buildno", SensorUtil.getInstance().getNPSVersion(buildNumber));
			         pDetails.put("lastContactTimeInMills", lastUpdateTime);
			         DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
			         Date date = new Date(Long.parseLong(lastUpdateTime));
			         pDetails.put("lastContactTime", dateFormat.format(date));
			         // Only on a central server are the probe name and probe display name added to
			         // the details.
			         if(NmsUtil.isCentral){
			             pDetails.put("probeName", OpmeeHandler.getInstance().getProbeName(probeID));
			             pDetails.put("probeDisplayName", OpmeeHandler.getInstance().getProbeDisplayName(OpmeeHandler.getInstance().getProbeName(probeID)));
			         }
			         pollerCache.put(pollerID, pDetails);
			         pollerIDVsPollerName.put(pollerID, displayName);
			         pollerNameVsRegionID.put(displayName, probeID);
			         pollerNameVsPollerID.put(displayName, pollerID);
			         if(probeIDVsPollerIDs.get(probeID) == null){
                         probeIDVsPollerIDs.put(probeID, new ArrayList<>());
                     }
                     probeIDVsPollerIDs.get(probeID).add(pollerID);
			         RCSessionHandler.getInstance().updateRCSessionStatus(status, pollerID);

			         // Check for mini poller in sensorType
	                 if (Arrays.stream(sensorType.split(",")).anyMatch(s -> s.trim().equals("3"))) {
	                     isMiniPollerEnabled = true;
	                 }
			     }
			 }
			 // Reached only if every row loaded, so a failed load leaves the previous global value
			 // in place.
			 NmsUtil.isMiniPollerEnabled = isMiniPollerEnabled;
		} catch (Exception e) {
			OpManagerLogger.RC_OUT.fail("Error occurred while fetching poller data from DB: ",e);
		} finally {
			closeResultSet(rs);
			// The statement is closed after its result set, and a failure while closing it is
			// ignored.
			try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
		}
	}
	
	/**
	 * Always reloads, then overlays upgrade data, then copies each cache entry into a new map for
	 * the response. A missing STATUS property makes parseInt throw out of this method.
	 */
	public Map<String, Object> getPollerDetailsForAPI() throws Exception{
	    Map<String,Object> apiResponse = new HashMap<String,Object>();
	    List<Map<String,Object>> collectorList = new ArrayList<Map<String, Object>>();
	    refreshPollerCache();
        Map<Long, Properties> pollerMap = RCDeployerDBUtil.getInstance().getUpgradePollerDetails();
        pollerMap.forEach((pollerID, upgradeProps) -> {
            // Upgrade data is keyed by Long and the cache by String, hence toString; upgrade rows
            // for collectors not in the cache are skipped.
            Map<String, Object> pDetails = pollerCache.get(pollerID.toString());
            if (pDetails != null) {
                pDetails.put("upgradeDesc", upgradeProps.getProperty("DESCRIPTION"));
                // Stored as an Integer, which is what lets the later (int) cast succeed.
                pDetails.put("upgradeStatus", Integer.parseInt(upgradeProps.getProperty("STATUS")));
            }
        });
        AtomicBoolean showDeployerUploadPage = new AtomicBoolean(false);
        AtomicBoolean showDeployerUpgradePage = new AtomicBoolean(false);
        // The last entry of AVAILABLE_PPMS is taken as the newest version. With {100, 120}, the
        // value is 120, and a collector whose buildVer is 110 sets the upload page flag.
        long maxRCVersion = 0;
        if(RCDeployerConstants.AVAILABLE_PPMS.length > 0){
            showDeployerUpgradePage.set(true);
            maxRCVersion = RCDeployerConstants.AVAILABLE_PPMS[RCDeployerConstants.AVAILABLE_PPMS.length-1];
        }
        // A final copy is needed because the lambda below cannot read the reassigned local.
        long finalMaxRCVersion = maxRCVersion;
        // The cache was just refreshed, so this re-queries only if that load returned no rows;
        // each copy is shallow, so value objects are shared with the cache.
        getAllPollerDetails().values().forEach((value) -> {
            Map<String, Object> collector = new HashMap<String, Object>();
            for (String key: value.keySet()) {
                collector.put(key, value.get(key));
                // The upload page flag is set when a collector's buildVer is below that version,
                // unless an upgrade in progress has already cleared the upgrade page flag. The
                // cast works because buildVer is stored as a Long.
                if(key.equals("buildVer") && finalMaxRCVersion > (long)value.get(key) && showDeployerUpgradePage.get()) {
                    showDeployerUploadPage.set(true);
                }
                if(key.equals("upgradeStatus")) {
                    int status = (int)value.get(key);
                    // Any upgrade status other than 0 or 12 clears both flags, whichever entries
                    // come before or after it.
                    if(status != 0 && status != 12) {
                        showDeployerUploadPage.set(false);
                        showDeployerUpgradePage.set(false);
                    }
                }
            }
            // The list follows cache iteration order, i.e. display-name order on the join path.
            collectorList.add(collector);
        });
        apiResponse.put("sensorList", collectorList);
        apiResponse.put("showDeployerUploadPage", showDeployerUploadPage.get());
        apiResponse.put("showDeployerUpgradePage", showDeployerUpgradePage.get());
	    return apiResponse;
	}

	private void closeResultSet(final ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (final Exception e) {
				OpManagerLogger.RC_OUT.fail("Error occurred while closing ResultSet: ", e);
			}
		}
	}

	/**
	 * An unknown ID triggers a full reload before the lookup; the result is the probe name
	 * resolved from the probe ID, not the ID itself.
	 */
	public String getRegionID(long pollerID) {
	    final String pollID = String.valueOf(pollerID);
		if (!pollerIDVsPollerName.containsKey(pollID)) {
			refreshPollerCache();
		}
		// If the ID is still absent after the refresh, name is null and so is the region.
		String name = pollerIDVsPollerName.get(pollID);
		String probeID = name == null ? null : pollerNameVsRegionID.get(name);
		return OpmeeHandler.getInstance().getProbeName(probeID);
	}

	/**
	 * Reads the cache without reloading, so a name unknown to the last load gives null.
	 */
	public String getProbeID(String collectorName){
	    return pollerNameVsRegionID.get(collectorName);
	}


	/**
	 * Iterating a synchronizedMap's key set requires holding the map's own lock, otherwise a
	 * concurrent reload could change it mid-loop; each key is parsed back to a long.
	 */
	public List<Long> getCollectorIds() {
		List<Long> collectorIds = new ArrayList<>();
		synchronized (pollerIDVsPollerName) {
			for (String key : pollerIDVsPollerName.keySet()) {
				collectorIds.add(Long.parseLong(key));
			}
		}
		return collectorIds;
	}

	public String getCollectorName(long collectorID) {
		return pollerIDVsPollerName.get(String.valueOf(collectorID));
	}

	public String getCollectorID(String collectorName) {
		return pollerNameVsPollerID.get(collectorName);
	}

	public List<String> getCollectorIdsAsStringArray() {
		List<String> collectorIds = new ArrayList<>();
		synchronized (pollerIDVsPollerName) {
			for (String key : pollerIDVsPollerName.keySet()) {
				collectorIds.add(key);
			}
		}
		return collectorIds;
	}

	public String[] getCollectorsName() {
		synchronized (pollerIDVsPollerName) {
			// Order is whatever the backing ConcurrentHashMap yields, and duplicate display names
			// appear once per collector ID.
			return pollerIDVsPollerName.values().toArray(new String[0]);
		}
	}

	/**
	 * Scans the values and matches the "id" field rather than looking up by key; state is kept in
	 * step with status the same way the loader sets it, and false means no loaded collector has
	 * that ID.
	 */
	public boolean updatePollerStatus(String pollerID, boolean status) {
		synchronized (pollerCache) {
			for (Map<String, Object> details : pollerCache.values()) {
				if (pollerID.equals(details.get("id"))) {
					details.put("status", status);
					details.put("state", status?"0":"2");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only the formatted field is replaced; lastContactTimeInMills keeps the value from the last
	 * reload.
	 */
	public boolean updatePollerLastContactTime(String pollerID, String lastContactTime) {
		synchronized (pollerCache) {
			for (Map<String, Object> details : pollerCache.values()) {
				if (pollerID.equals(details.get("id"))) {
					details.put("lastContactTime", lastContactTime);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null, not false, when the ID is not loaded, so callers can tell unknown from down.
	 */
	public Boolean getPollerStatus(String pollerID) {
		synchronized (pollerCache) {
			for (Map<String, Object> details : pollerCache.values()) {
				if (pollerID.equals(details.get("id"))) {
					return (Boolean) details.get("status");
				}
			}
		}
		return null;
	}

	public String getPollerLastContactTime(String pollerID) {
		synchronized (pollerCache) {
			for (Map<String, Object> details : pollerCache.values()) {
				if (pollerID.equals(details.get("id"))) {
					return (String) details.get("lastContactTime");
				}
			}
		}
		return null;
	}

	public String getRemoteCollectorType(String pollerID) {
		synchronized (pollerCache) {
			for (final Map<String, Object> details : pollerCache.values()) {
				if (pollerID.equals(details.get("id"))) {
					// The type string comes back exactly as loaded, e.g. "0,3".
					return (String) details.get("type");
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses a direct key lookup and the same trimmed "3" test as the loader. A present but null
	 * type throws inside the try and is reported as false.
	 */
	public boolean isMiniPollerConfiguredID(String pollerID){
        try{
            final Map<String, Object> pDetails = pollerCache.get(pollerID);
            if(pDetails != null && pDetails.containsKey("type")) {
                String sensorType = (String)pDetails.get("type");   
	            if (Arrays.stream(sensorType.split(",")).anyMatch(s -> s.trim().equals("3"))) {
	                return true;
	            }
            }
        } catch(Exception e){
        	OpManagerLogger.RC_OUT.fail("Error occurred while checking mini poller configuration: ", e);
        }
        return false;
	}

	/**
	 * A Netflow reporting server allows every collector before the type is even checked;
	 * otherwise, unknown or empty types are refused.
	 */
	public boolean isRemoteCollectorAllowedForUser(long sensorID){
		String sensorType = getRemoteCollectorType(String.valueOf(sensorID)); 
		
		OpManagerLogger.RC_OUT.log("Fetched sensorType for sensorID " + sensorID + ": " + sensorType, 3);
		if(NFAEEUtil.getInstance().isReportingServer()){
			OpManagerLogger.RC_OUT.log("SensorBean is null or empty for sensorID: " + sensorID + "but it is Netflow Reporting Server", 3);
			return true;
		}
		if(sensorType == null || sensorType.isEmpty()){
			OpManagerLogger.RC_OUT.log("SensorBean is null or empty for sensorID: " + sensorID, 3);
			return false;
		} else {
	        // These are substring tests on the raw type string, so "0,3" marks the collector as
	        // both an NFG sensor and an ITOM poller.
	        boolean isNFGSensor = sensorType.contains(String.valueOf(new Long(0)));
	        boolean isDpiSensor = sensorType.contains(String.valueOf(new Long(1)));
	        boolean isSPDSensor = sensorType.contains(String.valueOf(2));
	        boolean isItomPoller = sensorType.contains(String.valueOf(3));

	        boolean	showNetSpeed = UserUtil.getInstance().isModuleEnabledForCurrentUser("NFA");
	        boolean showNFG = UserUtil.getInstance().isModuleEnabledForCurrentUser("NFA");
	        boolean showDPI = UserUtil.getInstance().isModuleEnabledForCurrentUser("DPI");
	        boolean showMiniPoller = UserUtil.getInstance().isModuleEnabledForCurrentUser("OPM");
	        
	        // Each allow flag holds when the collector lacks that type or the user has the module,
	        // and all must hold. For type "1,3", a user with OPM but not DPI gets false.
	        boolean allowNFG = !isNFGSensor || showNFG;
	        boolean allowNetSpeed = !isSPDSensor || showNetSpeed;
	        boolean allowDPI = !isDpiSensor || showDPI;
	        boolean allowMiniPoller = !isItomPoller || showMiniPoller;

	        return allowNFG && allowNetSpeed && allowDPI && allowMiniPoller;
		}
	}
	
	/**
	 * Keeps only the latest time per sensor ID, overwriting any earlier value.
	 */
	public void updateLastDataProcessedTime(String sensorID,long lastDataProcessedTime){
		try{
			rcLastDataProcessedTime.put(sensorID,lastDataProcessedTime);
		} catch(Exception e){
			OpManagerLogger.RC_OUT.fail("Error occurred while updating last data processed time for sensorID: " + sensorID, e);
		}
	}
	
	/**
	 * Resolves the probe name to its ID and deletes every collector the last reload recorded under
	 * that probe.
	 */
	public void deleteProbe(String probeName){
	    if(probeName == null || probeName.isEmpty()){
	        OpManagerLogger.RC_OUT.log("Probe name is null or empty, cannot delete probe.", 3);
	        return;
	    }
	    String probeID = String.valueOf(OpmeeHandler.getInstance().getProbeIDForProbeName(probeName));
	    if(probeIDVsPollerIDs.get(probeID) == null || probeIDVsPollerIDs.get(probeID).isEmpty()) {
	        OpManagerLogger.RC_OUT.log("No pollers found for probeID: " + probeID + ", cannot delete probe.", 3);
	        return;
	    }
	    // Each collector is deleted in its own try, so one failure is logged and the rest still
	    // proceed.
	    probeIDVsPollerIDs.get(probeID).forEach(sensorID -> {
	        try{
	            SensorBean sensor = SensorBean.getSensor(Long.parseLong(sensorID));
	            SensorUtil.getInstance().deleteSensor(sensor.getSensorID());
	            SensorUtil.sensorIPs.remove(new String(sensor.getSensorIP()));
	            // The NFG state is updated only for sensors that have NFG details.
	            if(NFGDetails.getNFGDetails(sensor.getSensorID()) != null){
	                NFGUtil.getInstance().updateNFGState(sensor.getSensorID(), 3L);
	            }
	            RemoteCollectorHandler.getInstance().deleteRemoteCollector(sensor.getSensorName());
	        } catch(Exception e){
	            OpManagerLogger.RC_OUT.fail("Error occurred while deleting sensor with ID: " + sensorID, e);
	        }
            
        });
	}
}
