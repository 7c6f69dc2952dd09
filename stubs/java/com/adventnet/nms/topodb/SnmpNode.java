// Stand-in for the host server's SNMP node (outside code, not in this repository): a user
// property is the object's property of that key.
package com.adventnet.nms.topodb;

public class SnmpNode extends TopoObject {
    public String getUserProperty(String key) {
        return getProp(key);
    }
}
