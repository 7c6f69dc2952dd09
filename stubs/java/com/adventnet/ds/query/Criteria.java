// Stand-in for the host's persistence query library (outside code, not in this repository): a WHERE
// condition, one column compared with a value (codes in QueryConstants), or two conditions joined by and.
package com.adventnet.ds.query;

import java.util.List;

public class Criteria implements java.io.Serializable {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = null;
        this.right = null;
    }

    private Criteria(Criteria left, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, other);
    }

    /** The table of the first column named, the one a delete works on. */
    public String getTableName() {
        return left != null ? left.getTableName() : column.getTableAlias();
    }

    /** The condition as SQL with a ? for each value; the values are added to params in order. */
    public String toSQL(List<Object> params) {
        if (left != null) {
            return "(" + left.toSQL(params) + " AND " + right.toSQL(params) + ")";
        }
        String name = column.getColumnName();
        switch (comparator) {
            case QueryConstants.EQUAL:
                if (value == null) {
                    return name + " IS NULL";
                }
                params.add(value);
                return name + " = ?";
            case QueryConstants.NOT_EQUAL:
                if (value == null) {
                    return name + " IS NOT NULL";
                }
                params.add(value);
                return name + " <> ?";
            case QueryConstants.GREATER_THAN:
                params.add(value);
                return name + " > ?";
            case QueryConstants.IN:
                Object[] values = value instanceof Object[] ? (Object[]) value : String.valueOf(value).split(",");
                StringBuilder sql = new StringBuilder(name).append(" IN (");
                for (int i = 0; i < values.length; i++) {
                    Object v = values[i] instanceof String ? ((String) values[i]).trim() : values[i];
                    params.add(v);
                    sql.append(i == 0 ? "?" : ", ?");
                }
                return sql.append(")").toString();
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }
}
