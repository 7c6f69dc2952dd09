// Stand-in for the host server's poll manager (outside code, not in this repository): poll ids
// come after the greatest ID of the PolledData table and after every id given before.
package com.adventnet.nms.poll;

import com.adventnet.nms.store.relational.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

public class PollMgr {
    private static final AtomicLong lastID = new AtomicLong();

    public static long getNextPollId() {
        long max;
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement("select max(ID) from PolledData");
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            max = rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return lastID.updateAndGet(last -> Math.max(last, max) + 1);
    }
}
