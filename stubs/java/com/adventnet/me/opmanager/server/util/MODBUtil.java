// Stand-in for the host server's managed-object id helper (outside code, not in this repository):
// MO ids come after the greatest MOID of the ManagedObject table and after every id given before.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.topodb.ManagedObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class MODBUtil {
    private static final MODBUtil INSTANCE = new MODBUtil();
    private final AtomicLong lastID = new AtomicLong();

    public static MODBUtil getInstance() {
        return INSTANCE;
    }

    /** The next MO id. */
    public Long addMODetails(ManagedObject mo) throws SQLException {
        long max;
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement("select max(MOID) from ManagedObject");
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            max = rs.getLong(1);
        }
        return lastID.updateAndGet(last -> Math.max(last, max) + 1);
    }

    /** Names of the ManagedObject rows with these ids; ids with no row are left out. */
    public List<String> getMONamesForIds(List<Long> ids) {
        List<String> names = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return names;
        }
        String sql = "select NAME from ManagedObject where MOID in (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < ids.size(); i++) {
                ps.setLong(i + 1, ids.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
