// Stand-in for the host server's polled data (outside code, not in this repository): one row of
// the PolledData table; its key is name TAB agent TAB oid.
package com.adventnet.nms.poll;

/**
 * Holds one polled-data row's values with no checks, each setter storing its argument as given; a
 * new instance has id 0, which PollAPI.addPoll swaps for the next poll id before inserting.
 */
public class PolledData {
    private long id;
    private String name;
    private String agent;
    private String oid;
    private String parentObj;
    private String protocol;
    private String pollerName;
    private int period;
    private boolean active;
    private long timeVal;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getParentObj() {
        return parentObj;
    }

    public void setParentObj(String parentObj) {
        this.parentObj = parentObj;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getPollerName() {
        return pollerName;
    }

    public void setPollerName(String pollerName) {
        this.pollerName = pollerName;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getTimeVal() {
        return timeVal;
    }

    public void setTimeVal(long timeVal) {
        this.timeVal = timeVal;
    }
}
