// Stand-in for the host server's host-resource monitoring (outside code, not in this repository):
// the WMI and CLI details by device name, none here; tests may fill the maps. The host-resource
// type is the details' own type.
package com.adventnet.me.opmanager.server.hostresource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostResourceAPI {
    public static final Map<String, HRDetails> hrDetails = new ConcurrentHashMap<>();
    public static final Map<String, HRDetails> cliDetails = new ConcurrentHashMap<>();
    private static final HostResourceAPI instance = new HostResourceAPI();

    public static HostResourceAPI getInstance() {
        return instance;
    }

    public HRDetails getHRDetails(String deviceName) {
        return hrDetails.get(deviceName);
    }

    public HRDetails getCLIDetails(String deviceName) {
        return cliDetails.get(deviceName);
    }

    public String getHRType(String type, Long vendorID) {
        return type;
    }
}
