// Stand-in for the host's persistence library (outside code, not in this repository): reads and writes
// rows through the shared JDBC connection of RelationalAPI. Every value is bound as a parameter; table
// and column names are written unquoted, so the database matches them case-insensitively.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.nms.store.relational.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataAccess {

    private DataAccess() {
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        List<Column> columns = query.getSelectColumns();
        if (columns.isEmpty()) {
            sql.append("*");
        }
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).getColumnName());
        }
        sql.append(" FROM ").append(query.getTable().getTableName());
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
        }
        List<SortColumn> sortColumns = query.getSortColumns();
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn sort = sortColumns.get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sort.getColumn().getColumnName())
                    .append(sort.isAscending() ? " ASC" : " DESC");
        }
        return select(query.getTable().getTableName(), sql.toString(), params);
    }

    /** All rows of the table matching the criteria; a null criteria gives every row. */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT * FROM " + tableName;
        if (criteria != null) {
            sql += " WHERE " + criteria.toSQL(params);
        }
        return select(tableName, sql, params);
    }

    /** Inserts every row added to the DataObject; the columns are the ones set on each row. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        for (Row row : ((WritableDataObject) dataObject).getAddedRows()) {
            List<Object> params = new ArrayList<>();
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                names.append(params.isEmpty() ? "" : ", ").append(entry.getKey());
                marks.append(params.isEmpty() ? "?" : ", ?");
                params.add(entry.getValue());
            }
            execute("INSERT INTO " + row.getTableName() + " (" + names + ") VALUES (" + marks + ")", params);
        }
        return dataObject;
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(query.getTableName()).append(" SET ");
        for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
            sql.append(params.isEmpty() ? "" : ", ").append(entry.getKey()).append(" = ?");
            params.add(entry.getValue());
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
        }
        return execute(sql.toString(), params);
    }

    /**
     * Writes the changed columns of every row passed to updateRow. Each row is found by all its
     * values as read (a null read value matches IS NULL).
     */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        // This stub finds each row to update by all of its values as read, where the real
        // persistence library finds a row by its table's primary key; a row holding a float, or
        // one changed in the database since it was read, can therefore match no row here, or more
        // than one, and the update then changes nothing or several rows without any error.
        for (Row row : ((WritableDataObject) dataObject).getUpdatedRows()) {
            Map<String, Object> original = row.getOriginalValues();
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("UPDATE ").append(row.getTableName()).append(" SET ");
            for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                if (!Objects.equals(entry.getValue(), original.get(entry.getKey()))) {
                    sql.append(params.isEmpty() ? "" : ", ").append(entry.getKey()).append(" = ?");
                    params.add(entry.getValue());
                }
            }
            if (params.isEmpty()) {
                continue;
            }
            String and = " WHERE ";
            for (Map.Entry<String, Object> entry : original.entrySet()) {
                sql.append(and).append(entry.getKey());
                if (entry.getValue() == null) {
                    sql.append(" IS NULL");
                } else {
                    sql.append(" = ?");
                    params.add(entry.getValue());
                }
                and = " AND ";
            }
            execute(sql.toString(), params);
            row.markAsRead();
        }
        return dataObject;
    }

    /** Deletes the rows matching the criteria from the table of its (first) column. */
    public static int delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + criteria.getTableName() + " WHERE " + criteria.toSQL(params);
        return execute(sql, params);
    }

    private static DataObject select(String tableName, String sql, List<Object> params) throws DataAccessException {
        WritableDataObject dataObject = new WritableDataObject();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Row row = new Row(tableName);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.set(meta.getColumnLabel(i), rs.getObject(i));
                }
                dataObject.addReadRow(row);
            }
        } catch (SQLException e) {
            throw new DataAccessException("Query failed: " + sql, e);
        }
        return dataObject;
    }

    private static int execute(String sql, List<Object> params) throws DataAccessException {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Statement failed: " + sql, e);
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }
}
