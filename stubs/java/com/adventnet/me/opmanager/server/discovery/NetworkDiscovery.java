// Stand-in for the host server's discovery duplicate check (outside code, not in this repository):
// no other device has the same names or address here.
package com.adventnet.me.opmanager.server.discovery;

public class NetworkDiscovery {
    private static final NetworkDiscovery instance = new NetworkDiscovery();

    public static NetworkDiscovery getInstance() {
        return instance;
    }

    public boolean isExist(String dnsName, String ipAddress, String displayName, long pollerID, boolean flag) {
        return false;
    }
}
