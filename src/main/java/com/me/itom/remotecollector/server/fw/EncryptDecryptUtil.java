/*
 * Keeps per-collector encryption keys in the RCEncryptionKeys table and copies the live ones into
 * CommonUtil's key registry. The first getInstance call builds the singleton. Its constructor
 * gives each collector ID from RCDBUtil that has no unexpired row a fresh random poller key and
 * server key, then loads every unexpired row into CommonUtil. addNewEncryptionKey rotates keys: it
 * stamps the current row of each given type with the present time, inserts a replacement row whose
 * expiry is the far-future sentinel, and reloads.
 */
package com.me.itom.remotecollector.server.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.itomagent.common.util.CommonUtil;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EncryptDecryptUtil 
{
	private static final String TABLE_NAME = "RCEncryptionKeys";
	private final NavigableMap<Long, String> encryptionKeys = new TreeMap<>();
	/**
	 * volatile ensures a thread that reads a non-null instance sees a fully constructed object,
	 * which the double-checked locking in getInstance relies on.
	 */
	private static volatile EncryptDecryptUtil instance = null;
	private EncryptDecryptUtil() 
	{
		checkAndAddEncKeys();
		loadKeys();
	}

	public static EncryptDecryptUtil getInstance() 
	{
		if (instance == null) {
			// double-checked locking
			synchronized (EncryptDecryptUtil.class) {
				// The second check under the lock stops two racing threads from both running the
				// constructor, which writes to the database.
				if (instance == null) {
					instance = new EncryptDecryptUtil();
				}
			}
		}
		return instance;
	}

	private void loadKeys() 
	{
		try {
			DataObject storedKeys = getEncryptionKeys();
			// Rows arrive sorted by descending EXPIREDTIME and already limited to unexpired keys.
			java.util.Iterator<Row> itr = storedKeys.getRows("RCEncryptionKeys");
			while (itr.hasNext()) 
			{
				Row row = itr.next();
				long sensorId = row.getLong("REMOTECOLLECTORID");
				String key = row.getString("KEY");
				String type = row.getString("TYPE");
				long encryptionKeyId = row.getLong("ID");
				// A SERVER row fills the server-key slot with its ID in the fourth argument. Any
				// other TYPE fills the poller slot with its ID in the fifth. The unused slot gets
				// null and 0L.
				if ("SERVER".equals(type)) 
				{
					CommonUtil.getInstance().addEncyptionKeys(sensorId, null, key, encryptionKeyId, 0L);
				}
				else 
				{
					CommonUtil.getInstance().addEncyptionKeys(sensorId, key, null, 0L, encryptionKeyId);
				}
			}
		}
		catch (Exception e) 
		{
			// The failure is logged and swallowed, so construction still completes and the
			// registry may stay unfilled.
			Logger.getLogger("rcout").log(Level.SEVERE, "Failed to load encryption keys", e);
		}
	}

	public DataObject getEncryptionKeys() throws DataAccessException 
	{
		SelectQuery query = new SelectQueryImpl(new Table("RCEncryptionKeys", "RCEncryptionKeys"));
		query.addSelectColumn(Column.getColumn("RCEncryptionKeys", "*"));
		// Only rows whose expiry is later than now are returned. A row stamped with the current
		// time during rotation drops out of later queries.
		Criteria criteria = new Criteria(new Column("RCEncryptionKeys", "EXPIREDTIME"), new Timestamp(System.currentTimeMillis()), QueryConstants.GREATER_THAN);
		//Sort by expiry time in descending order so the latest key comes first.
		SortColumn sortColumn = new SortColumn(Column.getColumn("RCEncryptionKeys", "EXPIREDTIME"),false);
		query.addSortColumn(sortColumn);
		query.setCriteria(criteria);
		return DataAccess.get(query);
	}

	public void addNewEncryptionKey(long sensorId, String pollerEncryptionKey, String serverEncryptionKey) throws DataAccessException 
	{
		Logger.getLogger("rcout").log(Level.INFO, "Adding new encryption key for sensor ID: " + sensorId);
		DataObject newKeyRows = new WritableDataObject();
		// This sentinel expiry marks the current key of a type. The expire update below matches it
		// by exact equality, so rows with any other expiry are left alone.
		LocalDateTime ldt = LocalDateTime.of(9999, 12, 30, 0, 0, 0);
		Timestamp ts = Timestamp.valueOf(ldt);
		// A null or empty key skips its type entirely, leaving that type's current row untouched.
		if (serverEncryptionKey != null && !serverEncryptionKey.isEmpty())
		{
			// Expire the existing key for this sensor and type
			UpdateQuery query = new UpdateQueryImpl("RCEncryptionKeys");
			query.setUpdateColumn("EXPIREDTIME", new Timestamp(System.currentTimeMillis()));
			Criteria cr = new Criteria(new Column("RCEncryptionKeys", "EXPIREDTIME"), ts, QueryConstants.EQUAL);
			cr = cr.and(new Criteria(new Column("RCEncryptionKeys", "TYPE"), "SERVER", QueryConstants.EQUAL));
			cr = cr.and(new Criteria(new Column("RCEncryptionKeys", "REMOTECOLLECTORID"), sensorId, QueryConstants.EQUAL));
			query.setCriteria(cr);
			try 
			{
				// If this update fails, the error is logged and the new row below is still
				// inserted.
				DataAccess.update(query);
			} 
			catch (DataAccessException e) 
			{
				Logger.getLogger("rcout").log(Level.SEVERE, "Failed to expire old server encryption keys for sensor ID: " + sensorId, e);
			}
			Row row = new Row("RCEncryptionKeys");
			row.set("REMOTECOLLECTORID", Long.valueOf(sensorId));
			row.set("KEY", serverEncryptionKey);
			row.set("TYPE", "SERVER");
			row.set("EXPIREDTIME", ts);
			newKeyRows.addRow(row);
		}
		
		if (pollerEncryptionKey != null && !pollerEncryptionKey.isEmpty())
		{
			// Expire the existing key for this sensor and type
			UpdateQuery query = new UpdateQueryImpl("RCEncryptionKeys");
			query.setUpdateColumn("EXPIREDTIME", new Timestamp(System.currentTimeMillis()));
			Criteria cr = new Criteria(new Column("RCEncryptionKeys", "EXPIREDTIME"), ts, QueryConstants.EQUAL);
			cr = cr.and(new Criteria(new Column("RCEncryptionKeys", "TYPE"), "POLLER", QueryConstants.EQUAL));
			cr = cr.and(new Criteria(new Column("RCEncryptionKeys", "REMOTECOLLECTORID"), sensorId, QueryConstants.EQUAL));
			query.setCriteria(cr);
			try 
			{
				DataAccess.update(query);
			} 
			catch (DataAccessException e) 
			{
				Logger.getLogger("rcout").log(Level.SEVERE, "Failed to expire old poller encryption keys for sensor ID: " + sensorId, e);
			}
			Row row = new Row("RCEncryptionKeys");
			row.set("REMOTECOLLECTORID", Long.valueOf(sensorId));
			row.set("KEY", pollerEncryptionKey);
			row.set("TYPE", "POLLER");
			row.set("EXPIREDTIME", ts);
			newKeyRows.addRow(row);
		}
		
		// When both keys were null or empty nothing is inserted, but loadKeys still runs.
		if(!newKeyRows.isEmpty())
		{
			DataAccess.add(newKeyRows);
		}
        // Reloading pushes every live row, including the rows just added, into CommonUtil.
        loadKeys();
	}

	private void checkAndAddEncKeys() 
	{
		try {
			Logger.getLogger("rcout").log(Level.INFO, "Fetching encryption keys from the database.");
			DataObject storedKeys = getEncryptionKeys();
			java.util.Iterator<Row> itr = storedKeys.getRows("RCEncryptionKeys");
			List<Long> collectorIDsList = RCDBUtil.getInstance().getCollectorIds();
			Logger.getLogger("rcout").log(Level.INFO, "Total sensor IDs fetched: " + collectorIDsList.size());
			while (itr.hasNext()) {
				Row row = itr.next();
				long sensorId = row.getLong("REMOTECOLLECTORID");
				// Long.valueOf makes this call remove(Object) by value rather than remove(int) by
				// index. An ID with any unexpired row of either type is dropped and gets no new
				// keys.
				collectorIDsList.remove(Long.valueOf(sensorId));
			}
			Logger.getLogger("rcout").log(Level.INFO, "Remaining sensor IDs to add keys for: " + collectorIDsList.size());
			for (Long collectorID : collectorIDsList) 
			{
				Logger.getLogger("rcout").log(Level.INFO, "Generating encryption keys for sensor ID: " + collectorID);

				// rcENCkey goes into the poller parameter and serverEncKey into the server
				// parameter, so each missing collector ends up with one row of each type.
				String rcENCkey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
				String serverEncKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
				addNewEncryptionKey(collectorID.longValue(), rcENCkey,serverEncKey);
				Logger.getLogger("rcout").log(Level.INFO, "Encryption keys added for sensor ID: " + collectorID);
			}
		}
		catch (Exception e) 
		{
			// An exception stops the loop. Collectors handled before it keep their
			// already-inserted keys.
			Logger.getLogger("rcout").log(Level.SEVERE, "Error while adding encryption keys", e);
		}
	}
}
