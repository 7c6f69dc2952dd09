// Stand-in for the host server's topology SQL helper (outside code, not in this repository):
// placeholders and typed parameters for IN lists, and queries on the shared connection.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.store.relational.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TopoDBUtil {
    public static final int LONG = 1;
    private static final TopoDBUtil INSTANCE = new TopoDBUtil();

    public static TopoDBUtil getInstance() {
        return INSTANCE;
    }

    /** "5,7,9" gives "?,?,?". */
    public String getQuesCommasforPS(String commaList) {
        return String.join(",", java.util.Collections.nCopies(commaList.split(",").length, "?"));
    }

    /** Adds each entry of the comma list as a value of the given type. */
    public void addPsValueTypeForList(String commaList, ArrayList values, ArrayList types, int type) {
        for (String s : commaList.split(",")) {
            values.add(type == LONG ? (Object) Long.valueOf(s.trim()) : s.trim());
            types.add(type);
        }
    }

    /**
     * Runs the query with the values bound. The ps argument is not used: the statement made here
     * closes itself when the returned result set is closed.
     */
    public static ResultSet getResultSet(PreparedStatement ps, String query, List values, List types) throws SQLException {
        PreparedStatement st = RelationalAPI.getConnection().prepareStatement(query);
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (((Integer) types.get(i)) == LONG) {
                st.setLong(i + 1, ((Number) value).longValue());
            } else {
                st.setObject(i + 1, value);
            }
        }
        st.closeOnCompletion();
        return st.executeQuery();
    }
}
