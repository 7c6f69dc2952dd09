/*
 * Keeps per-collector name/value properties in an in-memory cache that mirrors the RCModuleProps
 * table, plus a set of defaults read from a properties file that can be copied to a collector. The
 * single instance's constructor reads the defaults and then fills the cache from every table row,
 * keyed by the collector ID as a decimal string. Writes go to the cache and then to the table,
 * while getProperty and getLiteProbeADDprops read only the cache. A table change made elsewhere
 * therefore shows up only after a reload, which addDefaultPropsToCollector and
 * deleteProperty(long) trigger.
 */
package com.me.itom.remotecollector.server.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.server.statuspoll.PingPatternHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCModulePropHandler {

	/**
	 * Stays empty if the defaults file cannot be read, and then addDefaultPropsToCollector writes
	 * no defaults.
	 */
	private Properties defaultProps = new Properties(); 
	private static RCModulePropHandler instance = null;
	/**
	 * Keys are collector IDs as decimal strings, for example 42 becomes "42". Every lookup in this
	 * class builds its key the same way, so loaded and updated entries meet.
	 */
	private ConcurrentHashMap<String, Map> rcPropsMap = null; // <RemoteCollector ID, PropName => PropValue>

	private static final String TABLE_NAME = "RCModuleProps";
	private static final String REMOTE_COLLECTOR_ID_COL = "REMOTECOLLECTORID";
	private static final String PROP_NAME_COL = "PROPNAME";
	private static final String PROP_VAL_COL = "PROPVALUE";
	
	public static final String CENTRAL = "Central";
	
	/**
	 * Synchronized so that concurrent first calls build one instance, giving one defaults load and
	 * one cache fill.
	 */
	public static synchronized RCModulePropHandler getInstance() {
		if (instance == null) {
			instance = new RCModulePropHandler();
		}

		return instance;
	}

	private RCModulePropHandler(){
		loadDefaultProps();
		// The map must exist before loadLiteProbeProps runs, because that method puts rows
		// straight into it.
		this.rcPropsMap = new ConcurrentHashMap<>();
		loadLiteProbeProps();
	}

	private void loadDefaultProps() {
		try (FileInputStream fis = new FileInputStream(FileConstants.RC_DEFAULT_PROPS)) {
			defaultProps.load(fis);
			Logger.getLogger("rcout").info("Default properties loaded from: " + FileConstants.RC_DEFAULT_PROPS);
		} catch (IOException e) {
			Logger.getLogger("rcout").log(Level.SEVERE,
					"Failed to load default properties from: " + FileConstants.RC_DEFAULT_PROPS + ". Error: ", e);
		}
	}

	/**
	 * Each default entry goes through updateProperty, so the collector gets a cache entry and a
	 * table row per key, and an existing row is rewritten only when its value differs. Ping
	 * parameters are set after the defaults. The finally block reloads the table into the cache
	 * even when a step throws.
	 */
	public void addDefaultPropsToCollector(long collectorID) {
		try {
			if (defaultProps != null && !defaultProps.isEmpty()) {
				for (String key : defaultProps.stringPropertyNames()) {
					String value = defaultProps.getProperty(key);
					updateProperty(collectorID, key, value);
				}
			}
			PingPatternHandler.setPingParams(collectorID);
		} catch (Exception e) {
			Logger.getLogger("rcout").log(Level.SEVERE,
					"Exception occurred while adding default properties to collector: " + collectorID + ". Error: ", e);
		} finally {
			loadLiteProbeProps();
		}
	}

	/**
	 * Merges all table rows into the cache, adding or overwriting entries but never removing any,
	 * so a key deleted from the table stays cached until it is removed directly. An exception on
	 * any row ends the whole load, and rows merged before it stay in the cache.
	 */
	private void loadLiteProbeProps(){
		try{
			SelectQuery sq = new SelectQueryImpl(new Table(TABLE_NAME));
			sq.addSelectColumn(new Column(TABLE_NAME, "*"));
			DataObject dObj = DataAccess.get(sq);
			if(!(dObj == null) && !dObj.isEmpty()){
				Iterator itr = dObj.getRows(TABLE_NAME);
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					String pollerID= String.valueOf((long)row.get(REMOTE_COLLECTOR_ID_COL));
					rcPropsMap.computeIfAbsent(pollerID, k -> new HashMap<>());
					rcPropsMap.get(pollerID).put((String)row.get(PROP_NAME_COL), (String)row.get(PROP_VAL_COL));
				}
			}
			OpManagerLogger.DISTOUT.log("Loaded ::  litePropsMaps = "+rcPropsMap, 4);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * A null key or value changes nothing. The cache is updated first; then the row for this
	 * collector and key is looked up. A found row is rewritten only if its stored value differs:
	 * stored "5" and new "5" means no write. A missing row is inserted. A database exception is
	 * logged, and the cache keeps the new value.
	 */
	public void updateProperty(long liteProbeID, String propKey, String propVal) {
		try {
			Logger.getLogger("rcout").info("updateProperty called with liteProbeID: " + liteProbeID
			+ ", propKey: " + propKey + ", propVal: " + propVal);
			if (propVal == null || propKey == null) {
				Logger.getLogger("rcout").info("propVal or propKey is null. Exiting method.");
			return; // key or value is null
		}
		rcPropsMap.computeIfAbsent(liteProbeID + "", k -> new HashMap<>());
		rcPropsMap.get(liteProbeID + "").put(propKey, propVal);
		Logger.getLogger("rcout").info("Updated litePropsMaps: " + rcPropsMap);
		SelectQuery sq = new SelectQueryImpl(new Table(TABLE_NAME));
				sq.addSelectColumn(new Column(TABLE_NAME, "*"));
				sq.setCriteria(new Criteria(new Column(TABLE_NAME, REMOTE_COLLECTOR_ID_COL), liteProbeID, QueryConstants.EQUAL)
				.and(new Criteria(new Column(TABLE_NAME, PROP_NAME_COL), propKey, QueryConstants.EQUAL)));
			Logger.getLogger("rcout").info("Constructed SelectQuery: " + sq);
			DataObject dObj = DataAccess.get(sq);
			if (!dObj.isEmpty()) {
				Logger.getLogger("rcout").info("DataObject is not empty.");
				Row row = dObj.getRow(TABLE_NAME);
				if (!propVal.equals((String) row.get(PROP_VAL_COL))) {
					Logger.getLogger("rcout").info("Property value has changed. Updating row.");
					row.set(PROP_VAL_COL, propVal);
					dObj.updateRow(row);
					DataAccess.update(dObj);
					Logger.getLogger("rcout").info("Row updated in database.");
				}
			} else {
				Logger.getLogger("rcout").info("DataObject is empty. Adding new row.");
				dObj = new WritableDataObject();
				Row row = new Row(TABLE_NAME);
				row.set(REMOTE_COLLECTOR_ID_COL, liteProbeID);
				row.set(PROP_NAME_COL, propKey);
				row.set(PROP_VAL_COL, propVal);
				dObj.addRow(row);
				DataAccess.add(dObj);
				Logger.getLogger("rcout").info("New row added to database.");
			}
		} catch (Exception e) {
			Logger.getLogger("rcout").info("Exception occurred in updateProperty: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the table row before removing the key from the cache, so an exception in the delete
	 * leaves the cache unchanged.
	 */
	public void deleteProperty(long liteProbeID, String propKey) {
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
	 * Removes all of this collector's rows. The reload that follows also merges in current table
	 * rows for other collectors.
	 */
	public void deleteProperty(long liteProbeID) {
		try {
			Criteria crit = new Criteria(new Column(TABLE_NAME,
					REMOTE_COLLECTOR_ID_COL), liteProbeID,
					QueryConstants.EQUAL);
			DataAccess.delete(crit);
			// The reload only adds rows, so this collector's cached map is removed first.
			rcPropsMap.remove(liteProbeID+"");
			loadLiteProbeProps();
		} catch (Exception ex) {
			Logger.getLogger("rcout").log(Level.SEVERE, "Exception occurred in deleteProperty: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Returns the empty string both when the collector has no cache entry and when the key is
	 * missing. Callers cannot tell an absent key from one stored as "".
	 */
	public String getProperty(long liteProbeID, String propKey) {
        if (rcPropsMap.get(liteProbeID+"") == null || rcPropsMap.get(liteProbeID+"").get(propKey) == null) {
             Logger.getLogger("rcout").info("Property not found for liteProbeID: " + liteProbeID + ", propKey: " + propKey);	
			return ""; // Property does not exist
        }else{
		return (String) rcPropsMap.get(liteProbeID+"").get(propKey);
		 }
	}

	/**
	 * Returns the live cache, not a copy, so changes made by callers are seen by every lookup
	 * here.
	 */
	public ConcurrentHashMap<String, Map> getRcPropsMap() {
		return rcPropsMap;
	}

	/**
	 * For an unknown collector, creates and stores an empty map. It returns the cached map itself,
	 * so puts on the result change the cache but not the table.
	 */
	public Map getLiteProbeADDprops(long pollerID){
		if(rcPropsMap.get(""+pollerID) == null){
			rcPropsMap.put(""+pollerID, new HashMap<>());
		}
		return rcPropsMap.get(""+pollerID);
	}
}
