/*
 * Keeps the device-to-remote-poller assignment in the PollerToDeviceMapping table in step with the
 * status PolledData records, the in-memory deviceToPollerCache and the remote side.
 * moveToRemotePoller and removeDevicesFromPoller filter candidate devices and change each one's
 * PolledData. They then call removeDeviceFromPoller and, when moving to a remote poller,
 * addDeviceToPoller. addDeviceToPoller builds the outgoing payload from getPdPropsForMoids and
 * getDeviceDetailsForPoller. notifyRemotePoller later sends only the changed properties of one
 * device. Most checked failures are rethrown wrapped in RuntimeException, so callers see unchecked
 * exceptions.
 */
package com.me.itom.remotecollector.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.itom.statuspoll.AvailDLLClass;
import com.manageengine.opmanager.virtual.util.VirtualizationUtil;
import com.me.itom.remotecollector.server.communication.DataTransferAPIs;
import com.me.itom.remotecollector.server.fw.RCDBUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.NotSerializableException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class RemotePollerDBHandler {

	/**
	 * Lazily created shared instance; getInstance is synchronized so concurrent first calls cannot
	 * build two.
	 */
	private static RemotePollerDBHandler util = null;

	private RemotePollerDBHandler() {}

	public static synchronized RemotePollerDBHandler getInstance() {
		if (util == null) {
			util = new RemotePollerDBHandler();
		}
		return util;
	}

	/**
	 * Returns the NAME of the RemoteCollector row with this ID, or an empty string when there is
	 * none, whereas getPollerNameForDevice returns null for its miss case.
	 */
	public String getPollerNameVsID(Long pollerID) {
		try {
			DataObject dobj = DataAccess.get("RemoteCollector",
					new Criteria(new Column("RemoteCollector", "ID"), pollerID, QueryConstants.EQUAL));
			if (dobj.isEmpty()) {
				return "";
			} else {
				return (String) dobj.getFirstValue("RemoteCollector", "NAME");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads POLLERNAME from the first mapping row for the device; null means no mapping row exists
	 * for this moID.
	 */
	public String getPollerNameForDevice(Long moID) {
		try {
			DataObject dobj = DataAccess.get("PollerToDeviceMapping",
					new Criteria(new Column("PollerToDeviceMapping", "DEVICEMOID"), moID, QueryConstants.EQUAL));
			if (dobj.isEmpty()) {
				return null;
			} else {
				return (String) dobj.getFirstValue("PollerToDeviceMapping", "POLLERNAME");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hands devices back to the main server. A moID is skipped when it is missing from the device
	 * cache or from deviceToPollerCache, or has no status PolledData. It is also skipped when
	 * discovery reports a device with the same DNS name, IP or display name for poller ID -1. Each
	 * surviving device is audited with "Main" as its new location, and its display name is
	 * returned.
	 */
	public List<String> removeDevicesFromPoller(List<Long> moidList) {
		Map<Long, List<Long>> toBeDeletedMap = new HashMap<>();
		List<Long> toBeDeleted = new ArrayList<>();
		List<String> displayNameList = new ArrayList<>();
		try {
			PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			for (Long moID : moidList) {
				DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moID);
				if (deviceCache == null) {
					continue;
				}
				Long oldPollerID = RemotePollerUtil.getInstance().deviceToPollerCache.get(moID);
				if (oldPollerID == null) {
					continue;
				}
				String deviceName = deviceCache.getName();
				// Status-poll key: "stat", a tab, the trimmed device name, a tab, then a fixed
				// identifier; the same form is built in moveToRemotePoller, and a device whose key
				// finds no PolledData is skipped.
				final String key = "stat" + "\t" + deviceName.trim() + "\t" + "2.2.1.16";
				PolledData pd = pollAPI.getPolledData(key);
				if (pd == null) {
					continue;
				}
				if(NetworkDiscovery.getInstance().isExist(deviceCache.getDNSName(),deviceCache.getIpAddress(),deviceCache.getDisplayName(), -1L, false)){
					OpManagerLogger.RC_OUT.log("Device with moID: "+ moID +" already exists in the MainPoller with same dnsName/Displayname/ipAddress. Hence skipping it.", 3);
					continue;
				}
				// Clearing the poller name on the PolledData and saving it through modifyPoll
				// detaches the poll from the remote collector's name.
				pd.setPollerName("");
				pollAPI.modifyPoll(pd, true);
				displayNameList.add(deviceCache.getDisplayName());
				// Groups moIDs by their old poller so removeDeviceFromPoller can send one
				// DeviceDeleted message per poller, while toBeDeleted keeps the flat list for the
				// table delete.
				toBeDeletedMap.computeIfAbsent(oldPollerID, k -> new ArrayList<>()).add(moID);
				toBeDeleted.add(moID);
				AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get("webclient.audit.remotecollector.configure"),
						MessageFormat.format(NmsUtil.GetString("webclient.remotepoller.config.success"), "Main",
								RCDBUtil.getInstance().getCollectorName(oldPollerID)),
						1, String.valueOf(moID));
			}
			// The mapping rows and cache entries are removed once, after the loop; an exception
			// inside the loop skips this step although earlier PolledData changes were already
			// saved.
			removeDeviceFromPoller(toBeDeletedMap, toBeDeleted);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return displayNameList;
	}

	public List<String> moveToRemotePoller(Long pollerID, List<Long> moidList) throws Exception {
		return moveToRemotePoller(pollerID, moidList, false);
	}

	/**
	 * Moves devices to the given poller. A device is skipped when it is already in that poller or
	 * not in the device cache. It is also skipped when its category is not allowed, when it is
	 * agent monitored, a virtualization server or an OpenFW device, when it has no status
	 * PolledData, or when a same-named device already exists in the target poller. For example,
	 * moID 101 mapped to poller 5 and moved to poller 7 ends with toBeDeletedMap {5=[101]} and
	 * toBeAdded [101].
	 */
	public List<String> moveToRemotePoller(Long pollerID, List<Long> moidList, boolean doAudit) throws Exception {
		List<String> displayNameList = new ArrayList<>();
		try {
			String pollerName = RCDBUtil.getInstance().getCollectorName(pollerID);
			PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			List<Long> toBeAdded = new ArrayList<>();
			Map<Long, List<Long>> toBeDeletedMap = new HashMap<>();
			List<Long> toBeDeleted = new ArrayList<>();
			for (Long moID : moidList) {
				if (RemotePollerUtil.getInstance().isDeviceInPoller(pollerID, moID)) {
					OpManagerLogger.RC_OUT.log("Device with moID: "+moID+" is already in the poller: "+pollerName, 3);
					continue;
				}
				DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moID);
				if (deviceCache == null) {
					OpManagerLogger.RC_OUT.log("DeviceCache is null for the Device with moID: "+moID+ " in the poller: "+pollerName, 3);
					continue;
				}
				String deviceName = deviceCache.getName();
				if(!RemotePollerUtil.getInstance().isRCAllowedCategory(deviceCache.getCategory())){
					OpManagerLogger.RC_OUT.log("Category doesnt match for the device: "+deviceName+", category :"+deviceCache.getCategory()+". Hence skipping it.", 3);
					continue;
				}
				if(APIUtil.getInstance().isAgentMonitoredDevice(deviceName)){
					OpManagerLogger.RC_OUT.log("Device with moID: "+moID+" is Agent Monitored device. Hence skipping it.", 3);
					continue;
				}
				if(VirtualizationUtil.virtualServerVTypes.contains(deviceCache.getVirtualType())){
					OpManagerLogger.RC_OUT.log("Device with moID: "+moID+" is Virtualization Server. Hence skipping it.", 3);
					continue;
				}
				if(deviceCache.isOpenFWDevice()){
					OpManagerLogger.RC_OUT.log("Device with moID: "+moID+" is OpenFW Device. Hence skipping it.", 3);
					continue;
				}
				final String key = "stat" + "\t" + deviceName.trim() + "\t" + "2.2.1.16";
				PolledData pd = pollAPI.getPolledData(key);
				if (pd == null) {
					OpManagerLogger.RC_OUT.log("PD is null for the Device with moID: "+moID+ " in the poller: "+pollerName, 3);
					continue;
				}
				if(NetworkDiscovery.getInstance().isExist(deviceCache.getDNSName(),deviceCache.getIpAddress(),deviceCache.getDisplayName(), pollerID, false)){
					OpManagerLogger.RC_OUT.log("Device with moID: "+moID+" already exists in "+pollerName+" RC with same dnsName/Displayname/ipAddress. Hence skipping it.", 3);
					continue;
				}
				displayNameList.add(deviceCache.getDisplayName());
				Long oldPollerID = RemotePollerUtil.getInstance().deviceToPollerCache.get(moID);
				String oldPollerName = "Main";
				// A null old poller leaves oldPollerName as "Main" for the audit text; an old
				// poller equal to the target queues no delete, so only a new row is added.
				if (oldPollerID != null && !oldPollerID.equals(pollerID)) {
					toBeDeletedMap.computeIfAbsent(oldPollerID, k -> new ArrayList<>()).add(moID);
					toBeDeleted.add(moID);
					oldPollerName = RCDBUtil.getInstance().getCollectorName(oldPollerID);
				}
				// PolledData is rewritten only when its poller name differs ignoring case, so
				// devices already carrying the target name cost no poll update.
				if (!pollerName.equalsIgnoreCase(pd.getPollerName())) {
					pd.setPollerName(pollerName);
					pollAPI.modifyPoll(pd, true);
				}
				toBeAdded.add(moID);
				if (doAudit) {
					AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get("webclient.audit.remotecollector.configure"),
							MessageFormat.format(NmsUtil.GetString("webclient.remotepoller.config.success"),
									RCDBUtil.getInstance().getCollectorName(pollerID), oldPollerName),
							1, String.valueOf(moID));
				}
			}
			// Removal must run before addition: removeDeviceFromPoller deletes every mapping row
			// whose DEVICEMOID is in the list, whatever its poller, so adding first would delete
			// the rows just inserted for the new poller.
			removeDeviceFromPoller(toBeDeletedMap, toBeDeleted);
			addDeviceToPoller(toBeAdded, pollerID, pollerName);
			// Drops every requested moID from remotePollerDevMap, including the ones skipped
			// above.
			DiscoveryUtil.getInstance().remotePollerDevMap.keySet().removeAll(moidList);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return displayNameList;
	}

	/**
	 * Adds one mapping row per moID in a single DataObject and records each pair in the cache
	 * before the table insert. It then sends the device details as a DeviceAdded message to that
	 * poller. An empty or null list returns after logging, without touching the table.
	 */
	private void addDeviceToPoller(List<Long> toBeAdded, Long pollerID, String pollerName) {
		DataObject dobj = new WritableDataObject();
		try {
			if (toBeAdded == null || toBeAdded.isEmpty()) {
				OpManagerLogger.RC_OUT.log("addDeviceToPoller No devices to be added in poller", 3);
				return;
			}
			for (Long moid : toBeAdded) {
				Row addRow = new Row("PollerToDeviceMapping");
				addRow.set("POLLERID", pollerID);
				addRow.set("POLLERNAME", pollerName);
				addRow.set("DEVICEMOID", moid);
				dobj.addRow(addRow);
				RemotePollerUtil.getInstance().addDeviceInCache(pollerID, moid);
			}
			DataAccess.add(dobj);
			// For server role 2 the same DataObject is also forwarded through ITOMEEDataTransfer.
			if(NmsUtil.getServerRole() == 2){
				ITOMEEDataTransfer.getInstance().sendData(dobj, 394, 0, 2);
			}
			// A NotSerializableException while sending the payload is swallowed, so the inserted
			// rows and cache entries stay in place even when the remote poller is not told.
			try {
				Map<String,Properties> pdMap = getPdPropsForMoids(toBeAdded); // get availability poll period for moids to be added
				Map devMap = getDeviceDetailsForPoller(pollerID, toBeAdded, pdMap);
				DataTransferAPIs.sendData(devMap, 3, 1, "DEVICEPROPS_REQUEST", "DeviceAdded", "DEVICEAVAILABILITY", String.valueOf(pollerID));
			} catch (NotSerializableException ignored) {
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * toBeDeleted drives the table delete and toBeDeletedMap drives the cache update and the
	 * per-poller DeviceDeleted messages. Callers must keep the two consistent. An empty
	 * toBeDeleted returns at once, even when the map has entries.
	 */
	public void removeDeviceFromPoller(Map<Long, List<Long>> toBeDeletedMap, List<Long> toBeDeleted) {
		try {
			if (toBeDeleted == null || toBeDeleted.isEmpty()) {
				OpManagerLogger.RC_OUT.log("removeDeviceFromPoller No devices to be removed from poller", 3);
				return;
			}
			DataAccess.delete(new Criteria(new Column("PollerToDeviceMapping", "DEVICEMOID"), toBeDeleted.toArray(), QueryConstants.IN));
			// For server role 2 the same IN-criteria delete is also forwarded through
			// ITOMEEDataTransfer.
			if(NmsUtil.getServerRole() == 2){
				ITOMEEDataTransfer.getInstance().sendData("delete", new Criteria(new Column("PollerToDeviceMapping", "DEVICEMOID"), toBeDeleted.toArray(), QueryConstants.IN) , 394, null, 1);
			}
			for (Map.Entry<Long, List<Long>> entry : toBeDeletedMap.entrySet()) {
				Long oldPollerID = entry.getKey();
				List<Long> moidList = entry.getValue();
				RemotePollerUtil.getInstance().removeDevicesInCache(oldPollerID, moidList);
				DataTransferAPIs.sendData(moidList, 3, 1, "DEVICEPROPS_REQUEST", "DeviceDeleted",
							"DEVICEDISCOVERY", String.valueOf(oldPollerID));
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Lists collectors whose comma-separated COLLECTOR_TYPE contains "3" as a trimmed element and
	 * that the current user may see. For example, "1, 3" qualifies but "13" does not. Each result
	 * map carries NAME and ID; a null COLLECTOR_TYPE fails with a RuntimeException.
	 */
	public List<Map> listRemotePollers() {
		List<Map> pollerDetails = new ArrayList<Map>();
		try {
			DataObject dobj = DataAccess.get("RemoteCollector", (Criteria) null);
			if (!dobj.isEmpty()) {
				Iterator itr = dobj.getRows("RemoteCollector");
				while (itr.hasNext()) {
					Map pollerMap = new HashMap();
					Row row = (Row) itr.next();
					String type = (String) row.get("COLLECTOR_TYPE");
					if(!Arrays.stream(type.split(",")).anyMatch(s->s.trim().equals("3"))){
						continue;
					}
					Long rcID = (Long) row.get("ID");
					if(!RCDBUtil.getInstance().isRemoteCollectorAllowedForUser(rcID)){
						continue;
					}
					pollerMap.put("NAME", (String) row.get("NAME"));
					pollerMap.put("ID", rcID);
					pollerDetails.add(pollerMap);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return pollerDetails;
	}

	/**
	 * Reads the status-poll PERIOD and ACTIVE for the given devices by joining PolledData to
	 * ManagedObject on agent name, limited to polls named 'stat'. The moIDs are joined into a
	 * string such as "11,12", from which TopoDBUtil builds the placeholder list and its LONG bind
	 * values. The result is keyed by AGENT, the device name, so a later row for the same agent
	 * replaces an earlier one.
	 */
	public Map<String,Properties> getPdPropsForMoids(final List<Long> moidList) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<String,Properties> pdMap = new HashMap<>();
		try {
			// A null or empty list returns an empty map without querying, which also avoids
			// building an empty IN clause.
			if (moidList == null || moidList.isEmpty()) {
				return pdMap;
			}
			ArrayList psStmtValues = new ArrayList();
			ArrayList psStmtValTypes = new ArrayList();
			String moids = moidList.stream().map(String::valueOf).collect(Collectors.joining(","));
			String query = "Select AGENT, PERIOD, ACTIVE from PolledData PD INNER JOIN ManagedObject MO " +
					"ON PD.AGENT = MO.NAME and PD.NAME='stat' where MOID IN ("
					+ TopoDBUtil.getInstance().getQuesCommasforPS(moids) + ")";
			TopoDBUtil.getInstance().addPsValueTypeForList(moids, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
			rs = TopoDBUtil.getResultSet(ps, query, psStmtValues, psStmtValTypes);
			while (rs.next()) {
				Properties prop = new Properties();
				prop.put("period", String.valueOf(rs.getInt("PERIOD")));
				prop.put("active", rs.getString("ACTIVE"));
				pdMap.put(rs.getString("AGENT"),prop);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return pdMap;
	}

	/**
	 * Builds one Properties per moID, keyed by the moID string, for devices found in the device
	 * cache; others are silently left out. Properties.setProperty rejects null values, so a null
	 * from any getter ends the whole call with a RuntimeException. The period and active values
	 * come from pdMap, which is looked up by device name.
	 */
	public Map<String, Properties> getDeviceDetailsForPoller(Long pollerID, List<Long> deviceMoids, Map<String, Properties> pdMap) {
		Map<String, Properties> devMap = new HashMap<>();
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		for (Long moid : deviceMoids) {
			DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moid);
			try {
				if (deviceCache != null) {
					Properties deviceProps = new Properties();
					deviceProps.setProperty("moid", String.valueOf(deviceCache.getMoID()));
					deviceProps.setProperty("name", deviceCache.getName());
					deviceProps.setProperty("ipAddress", deviceCache.getIpAddress());
					deviceProps.setProperty("category", CategoryHandler.getInstance().getParentCategory(deviceCache.getCategory()));
					deviceProps.setProperty("state", String.valueOf(deviceCache.getState()));
					deviceProps.setProperty("pollUsingIpAddress", deviceCache.getPollUsingIPAddress());
					deviceProps.setProperty("dnsName", deviceCache.getDNSName());
					deviceProps.setProperty("deviceType", deviceCache.getDeviceType());
					deviceProps.setProperty("debounceCount", String.valueOf(deviceCache.getDebounceCount()));
					deviceProps.setProperty("portNumber", String.valueOf(deviceCache.getPortNumber()));
					deviceProps.setProperty("isManaged", String.valueOf(deviceCache.getManaged()));
					deviceProps.setProperty("dependent", deviceCache.getDependent());
					deviceProps.setProperty("monProtocol", OpmStatusPollDAO.getInstance().getDeviceStatusPollProtocol(deviceCache.getMoID(),deviceCache.getPortNumber()));
					deviceProps.setProperty("isDllPoll",String.valueOf(OpmStatusPollDAO.getInstance().useDLLCheck(deviceCache.getMoID(), AvailDLLClass.isAvailMonDllLoaded)));
					// SNMP devices use the SNMPv3 credential row when one exists, adding auth and
					// priv fields only when their protocol is set; otherwise the community string
					// is sent.
					if (deviceCache.getIsSNMP()) {
						Row snmpRow = null;
						DataObject snmpDetDO= CredentialsUtil.getInstance().getSnmpCredDetailsDO(moid);
						if((snmpRow = snmpDetDO.getRow("SNMPV3CREDENTIALDETAILS"))!=null){
							deviceProps.setProperty("userName", (String) snmpRow.get("USERNAME"));
							deviceProps.setProperty("contextName", (String) snmpRow.get("CONTEXTNAME"));
							if(snmpRow.get("AUTHPROTOCOL")!=null){
								deviceProps.setProperty("authProtocol", (String) snmpRow.get("AUTHPROTOCOL"));
								deviceProps.setProperty("authPwd", (String) snmpRow.get("AUTHPASSWORD"));
							}
							if(snmpRow.get("PRIVPROTOCOL")!=null) {
								deviceProps.setProperty("privProtocol", (String) snmpRow.get("PRIVPROTOCOL"));
								deviceProps.setProperty("privPwd", (String) snmpRow.get("PRIVPASSWORD"));
							}
						} else {
							String community = deviceCache.getCommunity();
							// A community of 64 or more characters is passed through
							// decryptWithKey when a TOPOLOGY_COMMUNITY key is available; shorter
							// values, or a missing key, send it unchanged.
							if((community !=null && community.length()>=64)){
								String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
								if(key != null){
									community = ITOMSecurityUtil.getInstance().decryptWithKey(key,community);
								}
							}
							deviceProps.setProperty("community", community);
						}
						deviceProps.setProperty("snmpport", String.valueOf(deviceCache.getSnmpport()));
						deviceProps.setProperty("snmpRetries", String.valueOf(deviceCache.getSnmpRetries()));
						deviceProps.setProperty("snmpTimeout", String.valueOf(deviceCache.getSnmpTimeout()));
						deviceProps.setProperty("hostName", APIUtil.getInstance().getPollUsing(deviceCache.getName(), true));
						deviceProps.setProperty("version", deviceCache.getVersion());
						SnmpNode node = (SnmpNode) topoAPI.getNode(deviceCache.getName());
						// contextEngineID is added only when the topology node exists and the
						// property is non-empty.
						if (node != null) {
							String contextEngineID = node.getUserProperty("contextEngineID");
							if (contextEngineID != null && !contextEngineID.equals("")) {
								deviceProps.setProperty("contextEngineID", contextEngineID);
							}
						}
					}
					deviceProps.setProperty("isSNMP", String.valueOf(deviceCache.getIsSNMP()));
					Properties pdProp = pdMap.get(deviceCache.getName());
					// Copies the poll properties last, so they overwrite any same-named key set
					// above.
					if(pdProp != null && !pdProp.isEmpty()) {
						for (String pdKey : pdProp.stringPropertyNames()) {
							deviceProps.setProperty(pdKey, pdProp.getProperty(pdKey));
						}
					}
					devMap.put(String.valueOf(moid), deviceProps);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return devMap;
	}

	/**
	 * Sends the modified device properties to the remote poller the device is mapped to.
	 */
	public void notifyRemotePoller(Properties moprop, List<String> keysModified){
		// Maps each changed key to the property name the poller expects. For example,
		// POLLUSINGIPADDRESS becomes pollUsingIpAddress, managed becomes isManaged, pollInterval
		// becomes period and pollEnabled becomes active. Keys not listed in the switch are
		// ignored.
		Properties prop = new Properties();
		for (String key : keysModified) {
			switch(key) {
				case "dnsName":
					prop.setProperty("dnsName", (String) moprop.get("dnsName"));
					break;
				case "POLLUSINGIPADDRESS":
					prop.setProperty("pollUsingIpAddress", (String) moprop.get("POLLUSINGIPADDRESS"));
					break;
				case "ipAddress":
					prop.setProperty("ipAddress", (String) moprop.get("ipAddress"));
					break;
				case "community":
					prop.setProperty("community", (String) moprop.get("community"));
					break;
				case "snmpport":
					prop.setProperty("snmpport", String.valueOf(moprop.get("snmpport")));
					break;
				case "version":
					prop.setProperty("version", (String) moprop.get("version"));
					break;
				case "userName":
					prop.setProperty("userName", (String) moprop.get("userName"));
					break;
				case "contextName":
					prop.setProperty("contextName", (String) moprop.get("contextName"));
					break;
				case "snmpTimeout":
					prop.setProperty("snmpTimeout", String.valueOf(moprop.get("snmpTimeout")));
					break;
				case "snmpRetries":
					prop.setProperty("snmpRetries", String.valueOf(moprop.get("snmpRetries")));
					break;
				case "managed":
					prop.setProperty("isManaged", String.valueOf(moprop.get("managed")));
					break;
				case "portNumber":
					prop.setProperty("portNumber", String.valueOf(moprop.get("portNumber")));
					break;
				case "monProtocol":
					prop.setProperty("monProtocol", (String) moprop.get("monProtocol"));
					break;
				// When isSNMP is the string "true", all SNMP fields are resent together so the
				// poller gets a full set even if only the flag changed.
				case "isSNMP":
					if (moprop.get("isSNMP") != null && moprop.get("isSNMP").equals("true")) {
						prop.setProperty("community", (String) moprop.get("community"));
						prop.setProperty("snmpport", String.valueOf(moprop.get("snmpport")));
						prop.setProperty("version", (String) moprop.get("version"));
						prop.setProperty("userName", (String) moprop.get("userName"));
						prop.setProperty("contextName", (String) moprop.get("contextName"));
						prop.setProperty("snmpTimeout", String.valueOf(moprop.get("snmpTimeout")));
						prop.setProperty("snmpRetries", String.valueOf(moprop.get("snmpRetries")));
					}
					prop.setProperty("isSNMP", String.valueOf(moprop.get("isSNMP")));
					break;
				case "type":
					prop.setProperty("type", (String) moprop.get("type"));
					break;
				case "encoding":
					prop.setProperty("encoding", (String) moprop.get("encoding"));
					break;
				case "pollInterval":
					prop.setProperty("period", String.valueOf(moprop.get("pollInterval")));
					break;
				case "pollEnabled":
					prop.setProperty("active", String.valueOf(moprop.get("pollEnabled")));
					break;
				case "category":
					prop.setProperty("category", CategoryHandler.getInstance().getParentCategory((String) moprop.get("category")));
					break;
			}
		}
		// Nothing is sent when no recognised key changed. moID must be a numeric string or
		// parseLong throws. The target poller comes from deviceToPollerCache, and an unmapped
		// device yields the poller string "null".
		if(prop.size()>0) {
			Map<Long, Properties> devMap = new HashMap<>();
			long moid = Long.parseLong((String) moprop.get("moID"));
			devMap.put(moid, prop);
			try {
				OpManagerLogger.RC_OUT.log("Sending data to poller: " + prop.propertyNames() + " for moid :" + moprop.get("moID") + ", pollerid :" + RemotePollerUtil.getInstance().deviceToPollerCache.get(moid), 3);
				DataTransferAPIs.sendData(devMap, 3, 0, "DEVICEPROPS_REQUEST",
						"DevicePropUpdated", "DEVICEAVAILABILITY", String.valueOf(RemotePollerUtil.getInstance().deviceToPollerCache.get(moid)));
			}catch (NotSerializableException ignored) {
			}
		}
	}

	/**
	 * Adds deviceCount and a miniPoller flag to the first map in ret; ret must be non-empty with a
	 * HashMap at index 0.
	 */
	public void pollerInfo(long sensorID, ArrayList ret) {
		HashMap map = (HashMap)ret.get(0);
		int deviceCount = getDeviceCountForCollector(sensorID);
		map.put("deviceCount", deviceCount);
		map.put("miniPoller", true);
	}

	/**
	 * Counts mapping rows for the collector; with no rows the grouped query returns no group, so
	 * the method falls through to 0.
	 */
	public int getDeviceCountForCollector(long collectorID) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ArrayList psStmtValues = new ArrayList();
			ArrayList psStmtValTypes = new ArrayList();
			String query = "Select count(*) from PollerToDeviceMapping Where POLLERID=? group by POLLERID";
			psStmtValues.add(collectorID);
			psStmtValTypes.add(TopoDBUtil.LONG);
			rs = TopoDBUtil.getResultSet(ps, query, psStmtValues, psStmtValTypes);
			if(rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return 0;
	}

	/**
	 * Writes monProtocol into the caller's Properties object itself, then sends just that key
	 * through notifyRemotePoller.
	 */
	public void notifyProtocolToRemotePoller(Properties properties, String protocol) {
		properties.setProperty("monProtocol", protocol);
		List<String> keysModified = new ArrayList<>();
		keysModified.add("monProtocol");
		notifyRemotePoller(properties, keysModified);
	}

	/**
	 * Resolves the names of all devices mapped to the poller, deletes those devices, then rebuilds
	 * the poller cache so it no longer lists them.
	 */
	public void deleteRCDevices(Long pollerID) {
		List<String> deviceList = MODBUtil.getInstance().getMONamesForIds(RemotePollerUtil.getInstance().getDevicesInPoller(pollerID));
		String[] deviceArr = deviceList.toArray(new String[deviceList.size()]);
		new DeleteDevices().delete(deviceArr);
		RemotePollerUtil.getInstance().refreshCache();
	}

}
