// Stand-in for the host server's relational mapping of managed objects (outside code, not in this
// repository): the statements for the ManagedObject table (MOID, NAME, TYPE, DISPLAYNAME, PROBEID,
// STATUS, and on add CLASSNAME, the object's class), keyed by NAME. Subclasses add their own
// table's statements after these.
package com.adventnet.nms.store.relational;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.store.DBInterface;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

public class RelationalManagedObject {
    protected RelationalAPI relapi;
    private int getID;
    private int addID;
    private int updateID;
    private int deleteID;

    public void init(RelationalAPI relapi) {
        this.relapi = relapi;
        getID = relapi.getPreparedStatementID("select MOID, NAME, TYPE, DISPLAYNAME, PROBEID, STATUS from ManagedObject where NAME = ?");
        addID = relapi.getPreparedStatementID("insert into ManagedObject (MOID, NAME, TYPE, DISPLAYNAME, PROBEID, STATUS, CLASSNAME) values (?, ?, ?, ?, ?, ?, ?)");
        updateID = relapi.getPreparedStatementID("update ManagedObject set MOID = ?, TYPE = ?, DISPLAYNAME = ?, PROBEID = ?, STATUS = ? where NAME = ?");
        deleteID = relapi.getPreparedStatementID("delete from ManagedObject where NAME = ?");
    }

    /** Sets the object's properties from p; false when there are none. */
    public boolean fillProperties(DBInterface dbObj, Properties p) {
        if (p == null) {
            return false;
        }
        dbObj.setProperties(p);
        return true;
    }

    /** args[0] is the object's name. */
    public Vector getStatementsForGet(String[] args) {
        Vector v = new Vector();
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(getID);
        try {
            ps.getPreparedStatement().setString(1, args[0]);
            v.addElement(ps);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return v;
    }

    public Vector getStatementsForAdd(DBInterface dbObj) {
        Properties p = dbObj.getProperties();
        Vector v = new Vector();
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(addID);
        try {
            PreparedStatement st = ps.getPreparedStatement();
            setLong(st, 1, p.getProperty("moID"));
            st.setString(2, p.getProperty("name"));
            st.setString(3, p.getProperty("type"));
            st.setString(4, p.getProperty("displayName"));
            st.setLong(5, Long.parseLong(p.getProperty("probeID", "0")));
            st.setInt(6, Integer.parseInt(p.getProperty("status", "0")));
            st.setString(7, dbObj.getClass().getName());
            v.addElement(ps);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return v;
    }

    public Vector getStatementsForUpdate(DBInterface dbObj) {
        Properties p = dbObj.getProperties();
        Vector v = new Vector();
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(updateID);
        try {
            PreparedStatement st = ps.getPreparedStatement();
            setLong(st, 1, p.getProperty("moID"));
            st.setString(2, p.getProperty("type"));
            st.setString(3, p.getProperty("displayName"));
            st.setLong(4, Long.parseLong(p.getProperty("probeID", "0")));
            st.setInt(5, Integer.parseInt(p.getProperty("status", "0")));
            st.setString(6, p.getProperty("name"));
            v.addElement(ps);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return v;
    }

    public Vector getStatementsForDelete(DBInterface dbObj) {
        Vector v = new Vector();
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(deleteID);
        try {
            ps.getPreparedStatement().setString(1, dbObj.getProperties().getProperty("name"));
            v.addElement(ps);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return v;
    }

    /** Hook for subclasses: statements beyond the standard ones (none here). */
    public Vector getCustomStatements(DBInterface dbObj, String[] args) {
        return new Vector();
    }

    /** Hooks for subclasses that read extra columns; nothing to read here. */
    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, String customGetName) {
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, PreparedStatement prstmt) {
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, int propGetID) {
    }

    /** Values are bound as parameters, so the text goes to the database as it is. */
    public String db2str(String s) {
        return s;
    }

    private static void setLong(PreparedStatement st, int index, String value) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.BIGINT);
        } else {
            st.setLong(index, Long.parseLong(value));
        }
    }
}
