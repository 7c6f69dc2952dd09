// Stand-in for the host's persistence query library (outside code, not in this repository): comparator codes of Criteria.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int GREATER_THAN = 5;
    int IN = 8;
}
