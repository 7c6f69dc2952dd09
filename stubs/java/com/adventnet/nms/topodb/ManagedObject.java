// Stand-in for the host server's managed object (outside code, not in this repository): every
// value is a key of one Properties map, which getProperties and setProperties hand over whole.
// Keys: name, type, displayName, status, moID, probeID (0 when unset), siteID, webNMS,
// pollInterval, tester, uClass, statusPollEnabled, and whatever else a caller sets.
package com.adventnet.nms.topodb;

import com.adventnet.nms.store.DBInterface;

import java.util.Properties;

public class ManagedObject implements DBInterface {
    private final Properties props = new Properties();

    protected String getProp(String key) {
        return props.getProperty(key);
    }

    protected int getIntProp(String key) {
        String value = props.getProperty(key);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    protected long getLongProp(String key) {
        String value = props.getProperty(key);
        return value == null ? 0L : Long.parseLong(value.trim());
    }

    public Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll(props);
        return copy;
    }

    public void setProperties(Properties p) {
        if (p != null) {
            props.putAll(p);
        }
    }

    public String getName() {
        return props.getProperty("name");
    }

    public void setName(String name) {
        props.setProperty("name", name);
    }

    public String getType() {
        return props.getProperty("type");
    }

    public void setType(String type) {
        props.setProperty("type", type);
    }

    public void setDisplayName(String displayName) {
        props.setProperty("displayName", displayName);
    }

    public int getStatus() {
        return getIntProp("status");
    }

    public void setStatus(int status) {
        props.setProperty("status", String.valueOf(status));
    }

    /** Null until an MO id is set. */
    public Long getMoID() {
        String value = props.getProperty("moID");
        return value == null ? null : Long.valueOf(value.trim());
    }

    public void setMoID(Long moID) {
        if (moID == null) {
            props.remove("moID");
        } else {
            props.setProperty("moID", String.valueOf(moID));
        }
    }

    public long getProbeID() {
        return getLongProp("probeID");
    }

    public void setProbeID(long probeID) {
        props.setProperty("probeID", String.valueOf(probeID));
    }

    public void setSiteID(long siteID) {
        props.setProperty("siteID", String.valueOf(siteID));
    }

    public void setWebNMS(String webNMS) {
        props.setProperty("webNMS", webNMS);
    }

    public void setPollInterval(int pollInterval) {
        props.setProperty("pollInterval", String.valueOf(pollInterval));
    }

    public void setTester(String tester) {
        props.setProperty("tester", tester);
    }

    public void setUClass(String uClass) {
        props.setProperty("uClass", uClass);
    }

    public void setStatusPollEnabled(boolean statusPollEnabled) {
        props.setProperty("statusPollEnabled", String.valueOf(statusPollEnabled));
    }
}
