/*
 * Maps RemoteCollector objects onto the RemoteCollector table for the relational store framework.
 * init prepares four SQL statements once per JVM and keeps their IDs in static fields. Each get,
 * add, update and delete method fetches its statement by ID and binds values, mostly from the
 * object's Properties. It then appends the statement to the vector the superclass already built,
 * so the superclass statements run before the collector row is touched. fillProperties copies a
 * loaded property set back onto the object, and the custom-statement and custom-property methods
 * add nothing to the superclass behaviour.
 */
package com.me.itom.remotecollector.server.model.store;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.store.DBInterface;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.store.relational.RelationalManagedObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.me.itom.remotecollector.server.model.RemoteCollector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class RelationalRemoteCollector extends RelationalManagedObject {

    /**
     * Prepared-statement IDs shared by every instance; they are assigned in init, and the
     * getStatementsFor* methods read them without checking that init has run.
     */
    static int psIDForGet;
    static int psIDForAdd;
    static int psIDForDelete;
    static int psIDForUpdate;


    /**
     * Set to true only after all four IDs are assigned, so later init calls on other instances
     * still run super.init but skip registering the SQL again.
     */
    static boolean initialized = false;

    public void init(RelationalAPI relapi) {
        super.init(relapi);
        if (initialized) {
            return;
        }
        // The lookup key is the managed object's NAME, reached through the MOID join, not the
        // collector's own name. rc.Name is returned under the alias remoteCollectorName.
        String prepareSqlStringForGet = "select rc.ID , rc.Name as remoteCollectorName , rc.BUILD_NO , rc.COLLECTOR_TYPE,rc.IPADDRESS , rc.TIMEDIFF, rc.TIMEZONE,rc.OSNAME,rc.LASTUPDATETIME,rc.DNSNAME,rc.READINTERVAL,rc.WRITEINTERVAL,rc.LATITUDE,rc.LONGITUDE,rc.LOCATION,rc.MOID from RemoteCollector rc inner join ManagedObject mo on rc.MOID = mo.MOID where (mo.NAME = ? ) ";
        psIDForGet = relapi.getPreparedStatementID(prepareSqlStringForGet);
        // No column list is given, so the 16 placeholders bind by the table's physical column
        // order; getStatementsForAdd fills positions 1 to 16 in exactly that order.
        String prepareSqlStringForAdd = "insert into RemoteCollector values (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
        psIDForAdd = relapi.getPreparedStatementID(prepareSqlStringForAdd);
        // The update matches rows by name and rewrites only these ten columns; ID, latitude,
        // longitude, location and MOID keep the values they were inserted with.
        String prepareSqlStringForUpdate = "update RemoteCollector set ipAddress = ?," +
                "timeDiff = ?, timeZone = ?, osName = ?, lastUpdateTime = ?," +
                "dnsName = ?,readInterval = ?,writeInterval = ? , BUILD_NO = ? , COLLECTOR_TYPE = ? where name = ? ";
        psIDForUpdate = relapi.getPreparedStatementID(prepareSqlStringForUpdate);
        String prepareSqlStringForDelete = "delete from RemoteCollector where  name = ? ";
        psIDForDelete = relapi.getPreparedStatementID(prepareSqlStringForDelete);

        initialized = true;

    }


    /**
     * Returns false without touching the object when the property set is null or has no "name"
     * entry; otherwise the name is set and the whole set is stored on the object.
     */
    public boolean fillProperties(DBInterface dbObj, Properties p) {
        RemoteCollector obj = (RemoteCollector) dbObj;
        if (p == null || p.getProperty("name") == null) {
            return (false);
        }
        obj.setName(p.getProperty("name"));
        obj.setProperties(p);
        obj.setProperties(p);
        return (true);
    }

    /**
     * The collector query is bound with args[0] as the managed-object name. If the wrapper holds
     * no statement, or binding throws SQLException (which is logged), only the superclass
     * statements are returned.
     */
    public Vector getStatementsForGet(String[] args) {
        Vector v = super.getStatementsForGet(args);
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForGet);
        PreparedStatement preparedStatementForGet = ps.getPreparedStatement();
        if (preparedStatementForGet == null) {
            return (v);
        }
        try {
            preparedStatementForGet.setString(1, args[0]);
            v.addElement(ps);
        } catch (SQLException sqle) {
            NmsLogMgr.MISCERR.fail("Exception setting prepared statement for RemoteCollector " + args[0] + ":" + sqle, null);
        }
        return (v);
    }

    public Vector getCustomStatements(DBInterface dbObj, String[] args) {
        return (super.getCustomStatements(dbObj, args));

    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, String customGetName) {
        super.fillCustomProperties(dbObj, rs, customGetName);
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, PreparedStatement prstmt) {
        super.fillCustomProperties(dbObj, rs, prstmt);
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, int propGetID) {
        super.fillCustomProperties(dbObj, rs, propGetID);

    }

    /**
     * Every value comes from the object's property set, whose keys differ from the column names:
     * "remoteCollectorID" binds to position 1, "buildNumber" to 3 and "moID" to 16. Numeric
     * entries go through Long.parseLong or Float.parseFloat. A missing or non-numeric entry throws
     * NumberFormatException, which the SQLException handler does not catch, so it reaches the
     * caller.
     */
    public Vector getStatementsForAdd(DBInterface dbObj) {
        RemoteCollector obj = (RemoteCollector) dbObj;
        Vector v = super.getStatementsForAdd(dbObj);
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForAdd);
        PreparedStatement preparedStatementForAdd = ps.getPreparedStatement();
        if (preparedStatementForAdd == null) {
            return (v);
        }
        Properties p = obj.getProperties();

        try {
            preparedStatementForAdd.setLong(1, Long.parseLong(p.getProperty("remoteCollectorID")));
            preparedStatementForAdd.setString(2, db2str(p.getProperty("remoteCollectorName")));
            preparedStatementForAdd.setLong(3, Long.parseLong(p.getProperty("buildNumber")));
            preparedStatementForAdd.setString(4, db2str(p.getProperty("collectorType")));
            preparedStatementForAdd.setString(5, db2str(p.getProperty("ipAddress")));
            preparedStatementForAdd.setLong(6, Long.parseLong(p.getProperty("timeDiff")));
            preparedStatementForAdd.setString(7, db2str(p.getProperty("timeZone")));
            preparedStatementForAdd.setString(8, db2str(p.getProperty("osName")));
            preparedStatementForAdd.setLong(9, Long.parseLong(p.getProperty("lastUpdateTime")));
            preparedStatementForAdd.setString(10, db2str(p.getProperty("dnsName")));
            preparedStatementForAdd.setLong(11, Long.parseLong(p.getProperty("readInterval")));
            preparedStatementForAdd.setLong(12, Long.parseLong(p.getProperty("writeInterval")));
            preparedStatementForAdd.setFloat(13, Float.parseFloat(p.getProperty("latitude")));
            preparedStatementForAdd.setFloat(14, Float.parseFloat(p.getProperty("longitude")));
            preparedStatementForAdd.setString(15, db2str(p.getProperty("location")));
            preparedStatementForAdd.setLong(16, Long.parseLong(p.getProperty("moID")));
            // The statement is appended only after all 16 parameters are bound; a SQLException
            // part-way leaves the vector with just the superclass statements.
            v.addElement(ps);
        } catch (SQLException sqle) {
            NmsLogMgr.MISCERR.fail("Exception setting preparedStatement for RegionalServerInfo :" + sqle, sqle);
        }
        return (v);
    }

    /**
     * The delete key is taken from getRemoteCollectorName() on the object rather than from its
     * property set.
     */
    public Vector getStatementsForDelete(DBInterface dbObj) {
        RemoteCollector obj = (RemoteCollector) dbObj;
        Vector v = super.getStatementsForDelete(dbObj);
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForDelete);
        PreparedStatement preparedStatementForDelete = ps.getPreparedStatement();
        if (preparedStatementForDelete == null) {
            return (v);
        }
        try {
            obj.getProperties();
            preparedStatementForDelete.setString(1, db2str(obj.getRemoteCollectorName()));
            v.addElement(ps);
        } catch (SQLException sqle) {
            NmsLogMgr.MISCERR.fail("Exception setting preparedStatement for RegionalServerInfo :" + sqle, null);
        }
        return (v);
    }

    /**
     * Positions must follow the SET clause order: parameters 1 to 10 are the new values
     * (buildNumber is 9 and collectorType is 10), and parameter 11, "remoteCollectorName", is the
     * WHERE key.
     */
    public Vector getStatementsForUpdate(DBInterface dbObj) {
        RemoteCollector obj = (RemoteCollector) dbObj;
        Vector v = super.getStatementsForUpdate(dbObj);
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForUpdate);
        PreparedStatement preparedStatementForUpdate = ps.getPreparedStatement();
        if (preparedStatementForUpdate == null) {
            return (v);
        }
        Properties p = obj.getProperties();
        try {
            preparedStatementForUpdate.setString(1, db2str(p.getProperty("ipAddress")));

            preparedStatementForUpdate.setLong(2, Long.parseLong(p.getProperty("timeDiff")));
            preparedStatementForUpdate.setString(3, db2str(p.getProperty("timeZone")));
            preparedStatementForUpdate.setString(4, db2str(p.getProperty("osName")));
            preparedStatementForUpdate.setLong(5, Long.parseLong(p.getProperty("lastUpdateTime")));
            preparedStatementForUpdate.setString(6, db2str(p.getProperty("dnsName")));
            preparedStatementForUpdate.setLong(7, Long.parseLong(p.getProperty("readInterval")));
            preparedStatementForUpdate.setLong(8, Long.parseLong(p.getProperty("writeInterval")));
            preparedStatementForUpdate.setLong(9, Long.parseLong(p.getProperty("buildNumber")));
            preparedStatementForUpdate.setString(10, db2str(p.getProperty("collectorType")));
            preparedStatementForUpdate.setString(11, db2str(p.getProperty("remoteCollectorName")));
            v.addElement(ps);
        } catch (SQLException sqle) {
            NmsLogMgr.MISCERR.fail("Exception setting preparedStatement for RegionalServerInfo :" + sqle, sqle);
        }
        return (v);


    }
}
