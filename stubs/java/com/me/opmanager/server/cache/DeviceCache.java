// Stand-in for the host server's cached device (outside code, not in this repository): a view of
// one topology object's properties (the keys of the device's MO properties: name, displayName,
// ipAddress, dnsName, category, type, status, isSNMP, community, snmpport, version, snmpTimeout,
// snmpRetries, managed, portNumber, POLLUSINGIPADDRESS, debounceCount, dependent, virtualType,
// isOpenFWDevice). Text getters answer "" for an unset key, numbers 0, flags false.
package com.me.opmanager.server.cache;

import com.adventnet.nms.topodb.ManagedObject;

public class DeviceCache {
    private final ManagedObject mo;

    public DeviceCache(ManagedObject mo) {
        this.mo = mo;
    }

    private String text(String key) {
        return mo.getProperties().getProperty(key, "");
    }

    private int number(String key) {
        String value = text(key).trim();
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(text(key).trim());
    }

    public Long getMoID() {
        return mo.getMoID();
    }

    public String getName() {
        return text("name");
    }

    public String getDisplayName() {
        return text("displayName");
    }

    public String getIpAddress() {
        return text("ipAddress");
    }

    public String getDNSName() {
        return text("dnsName");
    }

    public String getCategory() {
        return text("category");
    }

    public String getDeviceType() {
        return text("type");
    }

    public int getState() {
        return number("status");
    }

    public boolean getIsSNMP() {
        return flag("isSNMP");
    }

    public String getCommunity() {
        return text("community");
    }

    public int getSnmpport() {
        return number("snmpport");
    }

    public String getVersion() {
        return text("version");
    }

    public int getSnmpTimeout() {
        return number("snmpTimeout");
    }

    public int getSnmpRetries() {
        return number("snmpRetries");
    }

    public boolean getManaged() {
        return flag("managed");
    }

    public int getPortNumber() {
        return number("portNumber");
    }

    public String getPollUsingIPAddress() {
        return text("POLLUSINGIPADDRESS");
    }

    public int getDebounceCount() {
        return number("debounceCount");
    }

    public String getDependent() {
        return text("dependent");
    }

    public String getVirtualType() {
        return text("virtualType");
    }

    public boolean isOpenFWDevice() {
        return flag("isOpenFWDevice");
    }
}
