// Stand-in for the host's persistence query library (outside code, not in this repository): a column of a table ("*" for all).
package com.adventnet.ds.query;

public class Column implements java.io.Serializable {
    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public String getTableAlias() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
