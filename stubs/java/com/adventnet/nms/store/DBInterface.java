// Stand-in for the host server's relational store contract (outside code, not in this repository):
// an object the store can write, read through its properties.
package com.adventnet.nms.store;

import java.util.Properties;

public interface DBInterface {
    Properties getProperties();

    void setProperties(Properties p);
}
