// Stand-in for the host server's poll store (outside code, not in this repository): polled data
// kept in the PolledData table. A key is name TAB agent TAB oid; agents compare without case.
// getActivePolledData(protocol) is for the start, which hands those to their protocol provider.
package com.adventnet.nms.poll;

import com.adventnet.nms.store.relational.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class PollAPI {
    private static final PollAPI INSTANCE = new PollAPI();
    private static final String COLUMNS = "ID, NAME, AGENT, OID, PARENTOBJ, PROTOCOL, POLLERNAME, PERIOD, ACTIVE, TIMEVAL";
    private static final String BY_KEY = " where NAME = ? and LOWER(AGENT) = LOWER(?) and OID = ?";

    public static PollAPI getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return true;
    }

    /** False, and nothing written, when polled data with the same key exists. A 0 id gets the next poll id. */
    public synchronized boolean addPoll(PolledData pd) throws SQLException {
        if (getPolledData(pd.getName() + "\t" + pd.getAgent() + "\t" + pd.getOid()) != null) {
            return false;
        }
        if (pd.getId() == 0) {
            pd.setId(PollMgr.getNextPollId());
        }
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(
                "insert into PolledData (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, pd.getId());
            ps.setString(2, pd.getName());
            ps.setString(3, pd.getAgent());
            ps.setString(4, pd.getOid());
            ps.setString(5, pd.getParentObj());
            ps.setString(6, pd.getProtocol());
            ps.setString(7, pd.getPollerName());
            ps.setInt(8, pd.getPeriod());
            ps.setBoolean(9, pd.isActive());
            ps.setLong(10, pd.getTimeVal());
            ps.executeUpdate();
        }
        return true;
    }

    /** Writes every field of the polled data with pd's id. */
    public synchronized void modifyPoll(PolledData pd, boolean notify) throws SQLException {
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(
                "update PolledData set NAME = ?, AGENT = ?, OID = ?, PARENTOBJ = ?, PROTOCOL = ?, POLLERNAME = ?, PERIOD = ?, ACTIVE = ?, TIMEVAL = ? where ID = ?")) {
            ps.setString(1, pd.getName());
            ps.setString(2, pd.getAgent());
            ps.setString(3, pd.getOid());
            ps.setString(4, pd.getParentObj());
            ps.setString(5, pd.getProtocol());
            ps.setString(6, pd.getPollerName());
            ps.setInt(7, pd.getPeriod());
            ps.setBoolean(8, pd.isActive());
            ps.setLong(9, pd.getTimeVal());
            ps.setLong(10, pd.getId());
            ps.executeUpdate();
        }
    }

    /** True when polled data with that key was removed. */
    public synchronized boolean removePoll(String key) throws SQLException {
        String[] k = key.split("\t", -1);
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement("delete from PolledData" + BY_KEY)) {
            ps.setString(1, k[0]);
            ps.setString(2, k[1]);
            ps.setString(3, k[2]);
            return ps.executeUpdate() > 0;
        }
    }

    /** Null when no polled data has that key. */
    public synchronized PolledData getPolledData(String key) throws SQLException {
        String[] k = key.split("\t", -1);
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement("select " + COLUMNS + " from PolledData" + BY_KEY)) {
            ps.setString(1, k[0]);
            ps.setString(2, k[1]);
            ps.setString(3, k[2]);
            Vector<PolledData> found = read(ps);
            return found.isEmpty() ? null : found.get(0);
        }
    }

    /** The active polled data of a protocol, by id. */
    public synchronized Vector<PolledData> getActivePolledData(String protocol) {
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(
                "select " + COLUMNS + " from PolledData where PROTOCOL = ? and ACTIVE = TRUE order by ID")) {
            ps.setString(1, protocol);
            return read(ps);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Vector<PolledData> read(PreparedStatement ps) throws SQLException {
        Vector<PolledData> found = new Vector<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                PolledData pd = new PolledData();
                pd.setId(rs.getLong("ID"));
                pd.setName(rs.getString("NAME"));
                pd.setAgent(rs.getString("AGENT"));
                pd.setOid(rs.getString("OID"));
                pd.setParentObj(rs.getString("PARENTOBJ"));
                pd.setProtocol(rs.getString("PROTOCOL"));
                pd.setPollerName(rs.getString("POLLERNAME"));
                pd.setPeriod(rs.getInt("PERIOD"));
                pd.setActive(rs.getBoolean("ACTIVE"));
                pd.setTimeVal(rs.getLong("TIMEVAL"));
                found.add(pd);
            }
        }
        return found;
    }
}
