// Stand-in for the host server's host-resource (WMI/CLI) details of one device (outside code, not
// in this repository).
package com.adventnet.me.opmanager.server.hostresource;

public class HRDetails {
    private final String type;
    private final String agentName;
    private final String userName;
    private final String passWord;

    public HRDetails(String type, String agentName, String userName, String passWord) {
        this.type = type;
        this.agentName = agentName;
        this.userName = userName;
        this.passWord = passWord;
    }

    public String getType() {
        return type;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassWord() {
        return passWord;
    }
}
