/*
 * Keeps an in-memory record of which devices, by moid, each remote poller handles, loaded from the
 * PollerToDeviceMapping table. It uses that record to answer membership and count questions and to
 * address requests sent through DataTransferAPIs. Two maps are kept in step: pollerToDevicesCache
 * from poller ID to its device list, and deviceToPollerCache from device to poller; the add and
 * remove methods update both, and refreshCache rebuilds both from the table.
 * fetchDeviceMetricsFromPoller gathers a device's SNMP, CLI or WMI access details into Properties,
 * which fetchDeviceMetrics sends to a poller on a new thread. The remaining methods send status,
 * ping and trace-route requests, or filter which devices a poller may take.
 */
package com.me.itom.remotecollector.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.WMIUtil;
import com.adventnet.me.opmanager.server.poll.OpManagerDataCollector;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.DeepDiscovery;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.virtual.util.VirtualizationUtil;
import com.me.itom.remotecollector.server.communication.DataTransferAPIs;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemotePollerUtil
{
    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls still build
     * only one instance.
     */
    private static RemotePollerUtil remotePollerUtil = null;
    /**
     * Lists are plain ArrayLists. Changes made through the compute methods below run inside the
     * map's per-key atomic step, but getDevicesInPoller hands out the live list itself.
     */
    private ConcurrentHashMap<Long, List<Long>> pollerToDevicesCache = new ConcurrentHashMap<>();
    /**
     * Public and read directly by updateStatus. Each moid maps to one poller: a second table row
     * for the same moid overwrites the entry here, while both pollers' lists keep the moid.
     */
    public ConcurrentHashMap<Long, Long> deviceToPollerCache = new ConcurrentHashMap<>();
    /**
     * Lower-case parent category names that isRCAllowedCategory accepts.
     */
    private static final Set<String> ALLOWED_DEVICES = new HashSet<String>(Arrays.asList("server", "router", "switch", "desktop", "firewall", "printer", "unknown", "ups", "domaincontroller", "wireless"));
    private RemotePollerUtil()
    {
      // The first getInstance call therefore reads the database, and a load failure reaches that
      // caller as a RuntimeException.
      loadInit();
    }

    public static synchronized RemotePollerUtil getInstance()
    {
        if (remotePollerUtil == null)
        {
            remotePollerUtil = new RemotePollerUtil();
        }
        return remotePollerUtil;
    }

    private void loadInit()
    {
        loadPollerToDevicesCache();
    }
    
    /**
     * Clears both maps and reloads the table into them.
     */
    public void refreshCache()
    {
      // Between these clears and the reload, other threads see empty maps, so isRemotePollerDevice
      // answers false for every device until loading finishes.
      pollerToDevicesCache.clear();
      deviceToPollerCache.clear();
      loadInit();
    }

    private void loadPollerToDevicesCache()
    {
        try
        {
          // Null criteria fetches every row of the table. Any failure is rethrown unchecked, and
          // rows loaded before it stay in the maps.
          DataObject dobj = DataAccess.get("PollerToDeviceMapping", (Criteria) null);
          if (!dobj.isEmpty())
          {
            Iterator itr = dobj.getRows("PollerToDeviceMapping");
            while (itr.hasNext())
            {
              Row row = (Row)itr.next();
              Long pollerId = row.getLong("POLLERID");
              Long deviceMoid = row.getLong("DEVICEMOID");
              deviceToPollerCache.put(deviceMoid, pollerId);
              // The first row for a poller creates its list; later rows append in row order, so a
              // repeated row lists the moid twice.
              pollerToDevicesCache.computeIfAbsent(pollerId, k -> new ArrayList<>())
              										  .add(deviceMoid);
            }
          }
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
    }

    /**
     * For each moid, one occurrence is taken out of the poller's list, and the poller key is
     * dropped once the list empties, because returning null from computeIfPresent removes the
     * entry. The reverse entry is removed even when the poller is unknown or the moid was not in
     * its list.
     */
    public void removeDevicesInCache(Long pollerID, List<Long> moidList)
        throws Exception
    {
        for (Long moID : moidList)
        {
        	pollerToDevicesCache.computeIfPresent(pollerID, (k, list) -> {
        	    // moID is a Long, so this calls remove(Object) and removes the value, not an
        	    // index: [7, 9] minus 7 leaves [9].
        	    list.remove(moID);
        	    if (list.isEmpty()) {
        	        return null;
        	    }
        	    return list;
        	});
        	deviceToPollerCache.remove(moID);
        }
    }

    public void removeDeviceInCache(Long pollerID, Long moID)
        throws Exception
    {
    	// Example: poller 3 holding only [10]; removing 10 deletes key 3, after which
    	// getDevicesInPoller(3) returns a new empty list and getDeviceCountForRemotePoller(3)
    	// returns 0.
    	pollerToDevicesCache.computeIfPresent(pollerID, (k, moidList) -> {
    		moidList.remove(moID);
    	    if (moidList.isEmpty()) {
    	        return null;
    	    }
    	    return moidList;
    	});
    	deviceToPollerCache.remove(moID);
    }

    public void addDeviceInCache(Long pollerID, Long moID)
        throws Exception
    {
		// The add runs inside the map's atomic step, so it cannot race another add or a remove of
		// the same poller. Adding the same moid twice lists it twice.
		pollerToDevicesCache.compute(pollerID, (k, moidList) -> {
			moidList = moidList == null ? new ArrayList<>() : moidList;
			moidList.add(moID);
			return moidList;
		});
    	// This put runs after and outside the list's atomic step, so a reader can briefly find the
    	// device in the list but not in deviceToPollerCache.
    	deviceToPollerCache.put(moID, pollerID);
    }

    public List<Long> getDevicesInPoller(Long pollerID)
    {
      // A known poller yields the cached list itself, so changes the caller makes to it alter the
      // cache. An unknown poller yields a fresh empty list on each call.
      return pollerToDevicesCache != null && pollerToDevicesCache.containsKey(pollerID) ? pollerToDevicesCache.get(pollerID) : new ArrayList<>();
    }

    public boolean isRemotePollerDevice(Long moID)
    {
      return deviceToPollerCache != null && deviceToPollerCache.containsKey(moID);
    }

    public boolean isDeviceInPoller(Long pollerID, Long moID)
    {
      // An unknown poller gives false; otherwise contains scans the list linearly.
      return pollerToDevicesCache != null && pollerToDevicesCache.containsKey(pollerID) ? pollerToDevicesCache.get(pollerID).contains(moID) : false;
    }
    public void fetchDeviceMetrics(final ManagedObject mo, final Long pollerID)
    {
        try
        {
          // fetchDeviceMetrics returns at once. The new thread builds the properties with
          // isDiscovery true and sends them as a one-item list to the poller named by pollerID. A
          // null or empty result sends nothing, and send failures are only printed.
          Runnable runnable = new Runnable()
          {
            public void run()
            {
              Properties prop = fetchDeviceMetricsFromPoller(mo, true);
              if (prop != null && !prop.isEmpty())
              {
                try
                {
                  DataTransferAPIs.sendData(new ArrayList<Properties>(Arrays.asList(prop)), 5, 1, "DISCOEVRY_REQUEST", "DEVICEMETRICS", "DEVICEDISCOVERY", String.valueOf(pollerID));
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                }
              }
            }
          };
          Thread thread = new Thread(runnable);
          thread.start();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
    }

    public int getDeviceCountForRemotePoller(Long pollerID) {
        // The size is counted with duplicates; an unknown poller or an empty list gives 0.
        if (pollerToDevicesCache != null && pollerToDevicesCache.containsKey(pollerID)) {
          List<Long> deviceList = pollerToDevicesCache.get(pollerID);
          if (deviceList != null && !deviceList.isEmpty())
          {
            return deviceList.size();
          }
        }
		return 0;
      }

      /**
       * Example with max_devices_per_remotecollector 50: 48 cached plus 3 new is 51, which exceeds
       * the limit, while 48 plus 2 is allowed. A poller with no cached devices counts as 0.
       */
      public boolean countExceededForRemotePollerDevCount(Long pollerID, int deviceCount) {
          if (pollerToDevicesCache != null && pollerToDevicesCache.containsKey(pollerID)) {
            List<Long> deviceList = pollerToDevicesCache.get(pollerID);
            if (deviceList != null && !deviceList.isEmpty())
            {
            	return (deviceList.size()+deviceCount)> (DiscoveryUtil.getInstance().max_devices_per_remotecollector);
            }
          }
		return deviceCount > DiscoveryUtil.getInstance().max_devices_per_remotecollector;
        }
    /**
     * Any exception, including a ClassCastException when mo is not a TopoObject and
     * OpManagerObject, is printed and null is returned, so callers never receive the keys set
     * before the failure as complete properties.
     */
    public Properties fetchDeviceMetricsFromPoller(ManagedObject mo, boolean isDiscovery)
    {
        // Keys are added one by one, so the set present depends on which branches below are taken.
        Properties devProps = new Properties();
        try
        {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            devProps.setProperty("moid", String.valueOf(mo.getMoID()));
            devProps.setProperty("name", mo.getName());
            devProps.setProperty("type", mo.getType());
            // These casts assume mo is both a TopoObject and an OpManagerObject.
            devProps.setProperty("ipAddress", ((TopoObject) mo).getIpAddress());
            devProps.setProperty("ramSize", String.valueOf((((OpManagerObject) mo).getRamSize())));
            devProps.setProperty("hardDiskSize", String.valueOf((((OpManagerObject) mo).getHardDiskSize())));
            // category is sent only when the parent category is non-blank and CategoryHandler
            // still has it; otherwise the key is absent.
            String parentCategory = CategoryHandler.getInstance().getParentCategory((((OpManagerObject) mo).getCategory()));
            if((parentCategory != null) && (!"".equals(parentCategory.trim()))) {
              if(CategoryHandler.getInstance().isCategoryPresent(parentCategory)) {
                  devProps.setProperty("category", parentCategory);
              }
            }
            if (((OpManagerObject) mo).getSerialNumber() != null)
            {
                devProps.setProperty("serialNumber", ((OpManagerObject) mo).getSerialNumber());
            }
            devProps.setProperty("isSNMP", String.valueOf(((TopoObject) mo).getIsSNMP()));
            if (((TopoObject) mo).getIsSNMP())
            {
              Row snmpRow = null;
              DataObject snmpDetDO = CredentialsUtil.getInstance().getSnmpCredDetailsDO(mo.getMoID());
              // A v3 credential row supplies the user and context. The auth and privacy secrets
              // are copied only when their protocol column is set. Without such a row, the
              // device's community string is sent instead.
              if ((snmpRow = snmpDetDO.getRow("SNMPV3CREDENTIALDETAILS")) != null) {
                // Properties rejects null values with a NullPointerException, so a null USERNAME
                // or CONTEXTNAME here, like a null community below, makes the whole method return
                // null.
                devProps.setProperty("userName", (String) snmpRow.get("USERNAME"));
                devProps.setProperty("contextName", (String) snmpRow.get("CONTEXTNAME"));
                if (snmpRow.get("AUTHPROTOCOL") != null) {
                  devProps.setProperty("authProtocol", (String) snmpRow.get("AUTHPROTOCOL"));
                  devProps.setProperty("authPwd", (String) snmpRow.get("AUTHPASSWORD"));
                }
                if (snmpRow.get("PRIVPROTOCOL") != null) {
                  devProps.setProperty("privProtocol", (String) snmpRow.get("PRIVPROTOCOL"));
                  devProps.setProperty("privPwd", (String) snmpRow.get("PRIVPASSWORD"));
                }
              } else {
                String community = ((TopoObject)mo).getCommunity();
    					// long community strings are stored encrypted
    					if ((community != null) && (community.length() >= 64))
    					{
    						// A string of 64 or more characters is decrypted with the module key
    						// for TOPOLOGY_COMMUNITY; if that key is null, the stored value is
    						// sent as it is.
    						String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
    						if (key != null) {
    							community = ITOMSecurityUtil.getInstance().decryptWithKey(key, community);
    						}
    					}
    					devProps.setProperty("community", community);
              }
              // hostName is the address the server itself polls with for this device name.
              devProps.setProperty("hostName", APIUtil.getInstance().getPollUsing(mo.getName(), true));
              devProps.setProperty("snmpport", String.valueOf(((TopoObject) mo).getSnmpport()));
              devProps.setProperty("version", ((TopoObject) mo).getVersion());
              devProps.setProperty("snmpTimeout", String.valueOf(((TopoObject) mo).getSnmpTimeout()));
              devProps.setProperty("snmpRetries", String.valueOf(((TopoObject) mo).getSnmpRetries()));
              SnmpNode node = (SnmpNode) topoAPI.getNode(mo.getName());
              // contextEngineID is added only when the node exists and carries a non-empty value.
              if (node != null)
              {
                String contextEngineID = node.getUserProperty("contextEngineID");
                if ((contextEngineID != null) && (!contextEngineID.equals(""))) {
                  devProps.setProperty("contextEngineID", contextEngineID);
                }
              }
            }
            // If rediscProps has no HARDWAREDETAILS entry, the null value throws and the method
            // returns null.
            devProps.setProperty("HARDWAREDETAILS", DiscoveryUtil.rediscProps.getProperty("HARDWAREDETAILS"));
            String vendorName = OpManagerUtil.getVendorName((((OpManagerObject) mo).getVendorID()));
            if (vendorName != null)
            {
                devProps.setProperty("vendorName", vendorName);
            }
            // Both flags default to false and are set true only by the CLI or WMI branch below.
            devProps.setProperty("isWMI", "false");
            devProps.setProperty("isCLI", "false");
            devProps.setProperty("isDiscovery", String.valueOf(isDiscovery));
            HRDetails hrDetails = HostResourceAPI.getInstance().getHRDetails(mo.getName());
            // The host-resource record is looked up first, with the CLI record as fallback; if
            // both are null, no CLI or WMI keys are added.
            if (hrDetails == null) {
              hrDetails = HostResourceAPI.getInstance().getCLIDetails(mo.getName());
            }
            if (hrDetails != null)
            {
              String type = hrDetails.getType();
              Long vendorID = ((OpManagerObject) mo).getVendorID();
              String hrType = HostResourceAPI.getInstance().getHRType(type, vendorID);
              if ("cli".equalsIgnoreCase(hrType))
              {
                DeepDiscovery deepDiscovery = new DeepDiscovery();
                Map associatedCredential = APIUtil.getInstance().getAssociatedCredentials(mo.getName());
                // A missing nonSnmpCredentialName entry throws on toString, so the method returns
                // null.
                String credName = associatedCredential.get("nonSnmpCredentialName").toString();
                long credentialID = deepDiscovery.getCredentialID(credName);
                DataObject linuxPromptDO = deepDiscovery.getlinuxPromptDetails(credentialID);
                // With no prompt details for the credential, isCLI stays false even though the
                // host type is CLI.
                if (!linuxPromptDO.isEmpty())
                {
                  String userName = hrDetails.getUserName();
                  String password = hrDetails.getPassWord();
                  String prompt = (String)linuxPromptDO.getFirstValue("LinuxPromptDetails", "PROMPT");
                  String loginPrompt = (String)linuxPromptDO.getFirstValue("LinuxPromptDetails", "LOGINPROMPT");
                  String pwPrompt = (String)linuxPromptDO.getFirstValue("LinuxPromptDetails", "PASSWORDPROMPT");
                  String protocol = (String)linuxPromptDO.getFirstValue("LinuxPromptDetails", "PROTOCOL");
                  // Port and timeout are unboxed, so a null column throws and the method returns
                  // null.
                  int port = ((Integer)linuxPromptDO.getFirstValue("LinuxPromptDetails", "PORTNUMBER")).intValue();
                  int timeOut = ((Integer)linuxPromptDO.getFirstValue("LinuxPromptDetails", "TIMEOUT")).intValue();
                  String fileName = (String)linuxPromptDO.getFirstValue("LinuxPromptDetails", "FILENAME");
                  String ipAddress = ((TopoObject)mo).getIpAddress();
                  devProps.setProperty("isCLI", "true");
                  devProps.setProperty("agentName", ipAddress);
                  devProps.setProperty("cliuserName", userName);
                  devProps.setProperty("passWord", password);
                  devProps.setProperty("cliport", String.valueOf(port));
                  devProps.setProperty("cliprompt", prompt);
                  devProps.setProperty("loginPrompt", loginPrompt);
                  devProps.setProperty("passwordPrompt", pwPrompt);
                  devProps.setProperty("cliprotocol", protocol);
                  if (fileName != null) {
                    devProps.setProperty("sshKeyFile", fileName);
                  }
                  devProps.setProperty("cliTimeout", String.valueOf(timeOut));
                  devProps.setProperty("clitype", type);
                }
              }
              else if ("WMI".equalsIgnoreCase(hrType))
              {
                devProps.setProperty("isWMI", "true");
                // During discovery, with NTLM-based WMI discovery on, the general poll address is
                // used; in every other case the WMI-specific one is used.
                String remoteDevice = isDiscovery && WMIUtil.isNTLMBasedDiscoveryForWMI() ? APIUtil.getInstance().getPollUsing(mo.getName(), true) : APIUtil.getInstance().getPollUsingForWMI(mo.getName(), true);
            	  devProps.setProperty("remoteDevice", remoteDevice);
                devProps.setProperty("agentName", hrDetails.getAgentName());
                devProps.setProperty("wmiUserName", hrDetails.getUserName());
                devProps.setProperty("password", hrDetails.getPassWord());
              }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return devProps;

    }

    public boolean updateStatus(ManagedObject mo) {
      try {
        // An unmapped device leaves pollerID null, and String.valueOf then passes the text "null"
        // as the poller ID.
        Long pollerID = getInstance().deviceToPollerCache.get(mo.getMoID());
        Map<String, String> pollMap = (Map)DataTransferAPIs.sendOnDemandDataToRemoteCollectors(mo.getMoID(), 3, "DEVICEPROPS_REQUEST", "UPDATESTATUS", "DEVICEAVAILABILITY", String.valueOf(pollerID));
        // The reply is handed to the data collector only when non-empty; the method still returns
        // true with no reply, and false only on an exception.
        if ((pollMap != null) && (!pollMap.isEmpty())) {
          OpManagerDataCollector.getInstance().processPollerData(pollMap);
        }
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }

    public Object pingDevice(List deviceList, Long pollerID) {
      try {
        // A reply that is not a Map fails the cast; like any send failure, it is printed and null
        // is returned.
        return (Map)DataTransferAPIs.sendOnDemandDataToRemoteCollectors(deviceList, 3, "DEVICEPROPS_REQUEST", "PINGDEVICE", "DEVICEAVAILABILITY", String.valueOf(pollerID));
      } catch (Exception e) {
        e.printStackTrace(); }
      return null;
    }

    public Object traceRoute(String hostName, String maxhops, String timeout, Long pollerID)
    {
      try {
        Map<String, String> traceRouteMap = new HashMap<>();
        traceRouteMap.put("hostName", hostName);
        traceRouteMap.put("maxhops", maxhops);
        traceRouteMap.put("timeout", timeout);
        Properties prop = (Properties)
        DataTransferAPIs.sendOnDemandDataToRemoteCollectors(traceRouteMap, 3, "DEVICEPROPS_REQUEST", "TRACEROUTE", "DEVICEAVAILABILITY", String.valueOf(pollerID), Integer.parseInt(timeout));
        if (prop.containsKey("error"))
        {
          // On an error reply, output is replaced by the localized invalid-path text followed by
          // the trace-result text.
          prop.setProperty("output", NmsUtil.GetString("webclient.traceroute.invalidpath") + " " + NmsUtil.GetString("webclient.discovery.trace.result"));
        }
        return prop;
      } catch (Exception e) {
        e.printStackTrace(); }
      return null;
    }
    
    public boolean isDeviceAllowed(long moID) {
    {
        // Checks short-circuit in order: a device absent from DeviceCache is refused before any
        // category or agent lookup. It must also not be agent-monitored, not a virtual server type
        // and not an OpenFW device.
        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moID);
        return deviceCache != null && isRCAllowedCategory(deviceCache.getCategory()) && !APIUtil.getInstance().isAgentMonitoredDevice(deviceCache.getName()) 
        		&& !VirtualizationUtil.virtualServerVTypes.contains(deviceCache.getVirtualType()) && !deviceCache.isOpenFWDevice();
    }
    }
    public boolean isRCAllowedCategory(String category) {
    	// A category with no parent category is not allowed.
    	String parentCategory = CategoryHandler.getInstance().getParentCategory(category);
    	// Matching ignores case. For example, a parent category "Server" becomes "server" and is
    	// allowed, while one not in ALLOWED_DEVICES is refused.
    	return parentCategory != null && ALLOWED_DEVICES.contains(parentCategory.toLowerCase());
    }
}
