// Stand-in for the host server's network-element object (outside code, not in this repository):
// its values are the properties ipAddress, isSNMP, community, snmpport, version, snmpTimeout and
// snmpRetries (numbers 0 and flags false when unset).
package com.adventnet.nms.topodb;

public class TopoObject extends ManagedObject {
    public String getIpAddress() {
        return getProp("ipAddress");
    }

    public boolean getIsSNMP() {
        return Boolean.parseBoolean(getProp("isSNMP"));
    }

    public String getCommunity() {
        return getProp("community");
    }

    public int getSnmpport() {
        return getIntProp("snmpport");
    }

    public String getVersion() {
        return getProp("version");
    }

    public int getSnmpTimeout() {
        return getIntProp("snmpTimeout");
    }

    public int getSnmpRetries() {
        return getIntProp("snmpRetries");
    }
}
