// Stand-in for the host's persistence library (outside code, not in this repository): rows read from
// or to be written to the database.
package com.adventnet.persistence;

import java.util.Iterator;

public interface DataObject {
    /** The rows of the table (name matched case-insensitively), in the order read or added. */
    Iterator<Row> getRows(String tableName);

    /** The first row of the table, or null. */
    Row getRow(String tableName);

    /** The value of the column in the first row of the table, or null. */
    Object getFirstValue(String tableName, String columnName);

    boolean isEmpty();

    /** Adds a row that DataAccess.add inserts. */
    void addRow(Row row);

    /** Marks a changed row that DataAccess.update(DataObject) writes. */
    void updateRow(Row row);
}
