/*
 * Caches per-collector name/value properties from the RemoteCollectorAdditionalProps table in a
 * static map, keyed by the collector ID as a string and filled once when the class initializes.
 * Writes are compared with the cache first and then update or insert the table row, while reads
 * come only from the cache. Two readers split a collector's properties into Properties objects:
 * keys starting with "Wrapper_" go to getWrapperProps, and the remaining keys, minus a fixed skip
 * list, go to getSilentInstallationConfProps.
 */
package com.me.itom.remotecollector.server.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteCollectorAdditionalPropHandler {

	private static ConcurrentHashMap<String, Map> rcPropsMap = null; // <RemoteCollector ID, PropName => PropValue>

	private static final String TABLE_NAME = "RemoteCollectorAdditionalProps";
	private static final String REMOTE_COLLECTOR_ID_COL = "REMOTECOLLECTORID";
	private static final String PROP_NAME_COL = "PROPNAME";
	private static final String PROP_VAL_COL = "PROPVAL";

	public static final String CENTRAL = "Central";
	private static List skipKeys = null;


	static {
		// The map is created before loadLiteProbeProps, which writes into it. skipKeys is read
		// only by getSilentInstallationConfProps, so setting it after the load has no effect on
		// the load.
		rcPropsMap = new ConcurrentHashMap<>();
		loadLiteProbeProps();
		skipKeys = Arrays.asList(new String[]{"BUILD_NO", "DEPLOYER_TYPE", "installationLocation", "IS_HTTPS", "NFA_HOST_NAME", "NFA_IP", "NFA_LISTENER_PORT", "NFA_WEB_PORT", "opmServerName", "opmServerPort", "SENSOR_ID", "SENSOR_NAME"});
	}

	/**
	 * Merges every table row into the cache, adding or overwriting but never removing entries.
	 * Each column passes through String.valueOf, so a Long ID of 42 gives the key "42", and a null
	 * value is cached as the text "null". An exception stops the load, and rows merged before it
	 * stay in the cache.
	 */
	private static void loadLiteProbeProps(){
		try{
			SelectQuery sq = new SelectQueryImpl(new Table(TABLE_NAME));
			sq.addSelectColumn(new Column(TABLE_NAME, "*"));
			DataObject dObj = DataAccess.get(sq);
			if(!(dObj == null) && !dObj.isEmpty()){
				Iterator itr = dObj.getRows(TABLE_NAME);
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					String pollerID= String.valueOf( row.get(REMOTE_COLLECTOR_ID_COL));
					rcPropsMap.computeIfAbsent(pollerID, k -> new HashMap<>());
					rcPropsMap.get(String.valueOf( row.get(REMOTE_COLLECTOR_ID_COL))).put(String.valueOf(row.get(PROP_NAME_COL)),  String.valueOf(row.get(PROP_VAL_COL)));
				}
			}
			OpManagerLogger.DISTOUT.log("Loaded ::  litePropsMaps = "+rcPropsMap, 4);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Copies only entries whose key starts with "Wrapper_", and logs and skips null keys or
	 * values. An unknown collector gives an empty Properties.
	 */
	public static Properties getWrapperProps(long collectorID) {
		Logger.getLogger("rcout").info("wrapperProps called with collectorID: " + collectorID);
		Properties props = new Properties();
		Map<String, String> liteProbeProps = rcPropsMap.get(collectorID+"");
		if(liteProbeProps != null){
		for (Map.Entry<String, String> entry : liteProbeProps.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				if(entry.getKey().startsWith("Wrapper_")) {
					props.setProperty(entry.getKey(), entry.getValue());
				}
			}else{
				Logger.getLogger("rcout").info("Skipping null key or value for collectorID: " + collectorID);
			}
		}
	}else{
		Logger.getLogger("rcout").info("No properties found for collectorID: " + collectorID);
	}
		return props;
	}

	public static Properties getSilentInstallationConfProps(long collectorID) {
		//skip properties with keys starting with "Wrapper_" and skip some props in skipKeys
		Logger.getLogger("rcout").info("wrapperProps called with collectorID: " + collectorID);
		// Entries with a null key or value are dropped here without logging. An unknown collector
		// gives an empty Properties.
		Properties props = new Properties();
		Map<String, String> liteProbeProps = rcPropsMap.get(collectorID+"");
		if(liteProbeProps != null){
		for (Map.Entry<String, String> entry : liteProbeProps.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null && !entry.getKey().startsWith("Wrapper_") && !skipKeys.contains(entry.getKey())) {
					props.setProperty(entry.getKey(), entry.getValue());
				}
				
			}
	}else{
		Logger.getLogger("rcout").info("No properties found for collectorID: " + collectorID);
	}
		return props;
	}


	/**
	 * A null key or value changes nothing. When the cache already holds the same value, the method
	 * returns without consulting the table: cached "5" and table "6", updated to "5", writes
	 * nothing. Otherwise the cache takes the new value, and the table row is rewritten if its
	 * value differs or inserted if it is missing.
	 */
	public static void updateProperty(long liteProbeID, String propKey, String propVal) {
		
		try {
			Logger.getLogger("rcout").log(Level.FINE,"updateProperty called with liteProbeID: " + liteProbeID
			+ ", propKey: " + propKey + ", propVal: " + propVal);
			if (propVal == null || propKey == null) {
				Logger.getLogger("rcout").info("propVal or propKey is null. Exiting method.");
			return; // key or value is null
		}
		rcPropsMap.computeIfAbsent(liteProbeID + "", k -> new HashMap<>());
		
			if(propVal.equals(rcPropsMap.get(liteProbeID + "").get(propKey))){
				return;
			} 
			else{
				rcPropsMap.get(liteProbeID + "").put(propKey, propVal);
			}
		
		SelectQuery sq = new SelectQueryImpl(new Table(TABLE_NAME));
				sq.addSelectColumn(new Column(TABLE_NAME, "*"));
				sq.setCriteria(new Criteria(new Column(TABLE_NAME, REMOTE_COLLECTOR_ID_COL), liteProbeID, QueryConstants.EQUAL)
				.and(new Criteria(new Column(TABLE_NAME, PROP_NAME_COL), propKey, QueryConstants.EQUAL)));
			DataObject dObj = DataAccess.get(sq);
			if (!dObj.isEmpty()) {
				Row row = dObj.getRow(TABLE_NAME);
				if (!propVal.equals((String) row.get(PROP_VAL_COL))) {
					row.set(PROP_VAL_COL, propVal);
					dObj.updateRow(row);
					DataAccess.update(dObj);
				}
			} else {
				dObj = new WritableDataObject();
				Row row = new Row(TABLE_NAME);
				row.set(REMOTE_COLLECTOR_ID_COL, liteProbeID);
				row.set(PROP_NAME_COL, propKey);
				row.set(PROP_VAL_COL, propVal);
				dObj.addRow(row);
				DataAccess.add(dObj);
			}
		} catch (Exception e) {
			Logger.getLogger("rcerr").log(Level.SEVERE,"Exception occurred in updateProperty: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Deletes the table row before removing the key from the cache, so an exception in the delete
	 * leaves the cache unchanged.
	 */
	public static void deleteProperty(long liteProbeID, String propKey) {
		try {
			if (propKey == null) {
				return; // key is null
			}
			Criteria crit = new Criteria(new Column(
					TABLE_NAME, REMOTE_COLLECTOR_ID_COL),
					liteProbeID, QueryConstants.EQUAL)
					.and(new Criteria(
							new Column(TABLE_NAME, PROP_NAME_COL),
							propKey, QueryConstants.EQUAL));
			DataAccess.delete(crit);
			rcPropsMap.get(liteProbeID+"").remove(propKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every row of this collector. The reload also merges in current rows of other
	 * collectors.
	 */
	public static void deleteProperty(long liteProbeID) {
		try {
			Criteria crit = new Criteria(new Column(TABLE_NAME,
					REMOTE_COLLECTOR_ID_COL), liteProbeID,
					QueryConstants.EQUAL);
			DataAccess.delete(crit);
			// The reload only adds rows, so this collector's cached entries are dropped first.
			rcPropsMap.remove(liteProbeID+"");
			loadLiteProbeProps();
		} catch (Exception ex) {
			Logger.getLogger("rcerr").log(Level.SEVERE,"Exception occurred in deleteProperty: " + ex.getMessage(), ex);
		}
	}	

	/**
	 * Returns the empty string for a missing collector and for a missing key alike, so a stored ""
	 * cannot be told apart from absence.
	 */
	public static String getProperty(long liteProbeID, String propKey) {
        if (rcPropsMap.get(liteProbeID+"") == null || rcPropsMap.get(liteProbeID+"").get(propKey) == null) {
             Logger.getLogger("rcout").info("Property not found for liteProbeID: " + liteProbeID + ", propKey: " + propKey);	
			return ""; // Property does not exist
        }else{
		return (String) rcPropsMap.get(liteProbeID+"").get(propKey);
		 }
	}

	/**
	 * Returns the live static map, so changes made through it affect every reader.
	 */
	public static ConcurrentHashMap<String, Map> getRcPropsMap() {
		return rcPropsMap;
	}

	/**
	 * Unlike the same-named method in RCModulePropHandler, returns null for an unknown collector
	 * and creates no entry. A found map is the cached one itself.
	 */
	public Map getLiteProbeADDprops(long pollerID){
		return rcPropsMap.get(""+pollerID);
	}
}
