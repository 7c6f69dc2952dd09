// Stand-in for the host server's database helper (outside code, not in this repository).
package com.adventnet.me.opmanager.server.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class OpManagerDBUtil {
    private static final OpManagerDBUtil INSTANCE = new OpManagerDBUtil();

    public static OpManagerDBUtil getInstance() {
        return INSTANCE;
    }

    /** Closes whichever of the two is not null; close failures are ignored. */
    public void closeResultSetAndPreparedStmt(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (ps != null) {
                ps.close();
            }
        } catch (Exception ignored) {
        }
    }
}
