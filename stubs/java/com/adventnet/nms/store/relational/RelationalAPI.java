// Stand-in for the host server's relational store access (outside code, not in this repository).
// It hands on to one JDBC database: the system property rc.db.url (an in-memory H2 database by
// default). On first use the host's schema (stubs/resources) and the project's own schema
// (src/main/resources) are run. DataAccess and the other store stand-ins share this connection.
package com.adventnet.nms.store.relational;

import com.adventnet.management.transaction.PreparedStatementWrapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {
    public static final String DB_URL_PROPERTY = "rc.db.url";
    private static Connection connection;
    private final List<String> statements = new ArrayList<>();

    public static synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            String url = System.getProperty(DB_URL_PROPERTY, "jdbc:h2:mem:rc;DB_CLOSE_DELAY=-1");
            Connection c = DriverManager.getConnection(url + ";NON_KEYWORDS=KEY,VALUE");
            try (java.sql.Statement st = c.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:/host-schema.sql'");
                st.execute("RUNSCRIPT FROM 'classpath:/remotecollector-schema.sql'");
            }
            connection = c;
        }
        return connection;
    }

    public synchronized int getPreparedStatementID(String sql) {
        statements.add(sql);
        return statements.size() - 1;
    }

    public PreparedStatementWrapper fetchPreparedStatement(int id) {
        String sql;
        synchronized (this) {
            sql = statements.get(id);
        }
        try {
            return new PreparedStatementWrapper(getPreparedStatement(sql));
        } catch (SQLException e) {
            return new PreparedStatementWrapper(null);
        }
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return getConnection().prepareStatement(sql);
    }

    public ResultSet executeQuery(PreparedStatement ps) throws SQLException {
        return ps.executeQuery();
    }
}
