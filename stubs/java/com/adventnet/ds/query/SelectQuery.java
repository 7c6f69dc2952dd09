// Stand-in for the host's persistence query library (outside code, not in this repository): a select on one table.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    Table getTable();

    List<Column> getSelectColumns();

    Criteria getCriteria();

    List<SortColumn> getSortColumns();
}
