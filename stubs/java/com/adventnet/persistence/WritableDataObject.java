// Stand-in for the host's persistence library (outside code, not in this repository): the DataObject
// that DataAccess returns and takes.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WritableDataObject implements DataObject {
    private final List<Row> rows = new ArrayList<>();
    private final List<Row> addedRows = new ArrayList<>();
    private final List<Row> updatedRows = new ArrayList<>();

    public WritableDataObject() {
    }

    public Iterator<Row> getRows(String tableName) {
        List<Row> found = new ArrayList<>();
        for (Row row : rows) {
            if (row.getTableName().equalsIgnoreCase(tableName)) {
                found.add(row);
            }
        }
        return found.iterator();
    }

    public Row getRow(String tableName) {
        Iterator<Row> found = getRows(tableName);
        return found.hasNext() ? found.next() : null;
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void addRow(Row row) {
        rows.add(row);
        addedRows.add(row);
    }

    public void updateRow(Row row) {
        if (!updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    /** A row read from the database. */
    void addReadRow(Row row) {
        row.markAsRead();
        rows.add(row);
    }

    List<Row> getAddedRows() {
        return addedRows;
    }

    List<Row> getUpdatedRows() {
        return updatedRows;
    }
}
