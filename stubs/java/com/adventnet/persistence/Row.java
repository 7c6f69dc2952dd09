// Stand-in for the host's persistence library (outside code, not in this repository): one row of a
// table. Column names are matched case-insensitively (kept upper-cased); a row read from the database
// remembers the values as read, which DataAccess.update(DataObject) uses to find it again.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Row {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Map<String, Object> originalValues;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(Locale.ROOT), value);
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase(Locale.ROOT));
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    Map<String, Object> getValues() {
        return values;
    }

    Map<String, Object> getOriginalValues() {
        return originalValues;
    }

    /** Marks the current values as the ones read from the database. */
    void markAsRead() {
        originalValues = new LinkedHashMap<>(values);
    }
}
