/*
 * Turns a collector's network interface list into name and display-name pairs for the "NPS"
 * module. The list comes from an in-memory per-collector cache filled through
 * addEthernetDataToCache, or else from the collector's stored ETHERNET_FULL property. The
 * singleton keeps the cache in a plain HashMap, and the getters hand out the cached lists
 * directly.
 */
package com.me.itom.remotecollector.server.fw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCODCommonDataFetcher {
    private static RCODCommonDataFetcher instance;

    private RCODCommonDataFetcher() {}

    public static synchronized RCODCommonDataFetcher getInstance() {
        if (instance == null) {
            instance = new RCODCommonDataFetcher();
        }
        return instance;
    }

    //cache the ethernet data in a map of <collectorId, ethernet list>
    Map<String , List> ethernetDataCache = new HashMap<String, List>();

    /**
     * Returns the cached list itself when one is present; otherwise returns a new empty list that
     * is not stored.
     */
    public List<String> getEthernetData(String collectorID) {
        if(ethernetDataCache.containsKey(collectorID)) {
            return ethernetDataCache.get(collectorID);
        }else{
            return new ArrayList<String>();
        }
    }
    
    //cache the ethernet map in a map of <collectorId, ethernet list>
    public void addEthernetDataToCache(String collectorID, List<String> ethernetList) {
        // Replaces any earlier list for this collector and stores the list exactly as passed.
        ethernetDataCache.put(collectorID, ethernetList);
    }
    
    //build the requested data from the cache or the collector's stored properties
    public Map sendRequestToRemoteCollector(String collectorID,String module,String dataToBeFetched) throws Exception{
            Map<String, Object> dataToBeReturned = new HashMap<>();
            Map<String, Object> dataToBeSend = new HashMap<>();
            dataToBeSend.put("module","NPS");
            dataToBeSend.put("requestType","fetchEthernetData");
            List ethernetFinalList = new ArrayList<String>();
            // Any module other than "NPS", or any request other than "fetchEthernetData", returns
            // an empty map.
            switch (module) {
                case "NPS":
                    if(dataToBeFetched.equals("fetchEthernetData")) {
                        List<String> ethernetList = new ArrayList<String>();
                        if(ethernetDataCache.containsKey(collectorID)) {
                            ethernetList = ethernetDataCache.get(collectorID);
                        }else{
                            // Long.parseLong throws NumberFormatException for a non-numeric ID,
                            // and the exception leaves this method. getProperty returns "" for a
                            // missing key, which the isEmpty check turns into an empty list. The
                            // fallback list is not cached.
                            String selectedEtherNet = RemoteCollectorAdditionalPropHandler.getProperty(Long.parseLong(collectorID),"ETHERNET_FULL");
                            if(selectedEtherNet != null && !selectedEtherNet.isEmpty()){
                            ethernetList.add(selectedEtherNet);
                            }
                        }
                        for(String ethernet : ethernetList) {
                            Map ethernetMap = new HashMap<String,String>();
                            // The display name comes from the comma-separated parts: "a,b" gives
                            // "a" and "x,a,b" gives "a". Any other count, such as "eth0" or
                            // "a,b,c,d", keeps the whole string. "name" always holds the full
                            // string.
                            String[] parts = ethernet.split(",");
                            String nicName = ethernet;
                            if(parts.length == 2){
                                nicName = parts[0];                                
                            }else if(parts.length ==3 ){
                                nicName = parts[1];
                            }
                            ethernetMap.put("name", ethernet);
                            ethernetMap.put("displayname", nicName);
                            ethernetFinalList.add(ethernetMap);
                        }
                        dataToBeReturned.put("EthernetList", ethernetFinalList);

                        Logger.getLogger("rcout").log(Level.INFO, "Debug: Data sent to remote collector: " + dataToBeSend);
                        Logger.getLogger("rcout").log(Level.INFO, "Debug: Data fetched from remote collector: " + ethernetList);
                    }
                    break;
            }
            return dataToBeReturned;
    }

}
