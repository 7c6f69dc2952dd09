// Stand-in for the host server's device API (outside code, not in this repository): devices are
// polled by their name, have no associated credentials and no monitoring agent here.
package com.adventnet.me.opmanager.server.api;

import java.util.HashMap;
import java.util.Map;

public class APIUtil {
    private static final APIUtil instance = new APIUtil();

    public static APIUtil getInstance() {
        return instance;
    }

    public String getPollUsing(String deviceName, boolean flag) {
        return deviceName;
    }

    public String getPollUsingForWMI(String deviceName, boolean flag) {
        return deviceName;
    }

    public Map<String, Object> getAssociatedCredentials(String deviceName) {
        return new HashMap<>();
    }

    public boolean isAgentMonitoredDevice(String deviceName) {
        return false;
    }
}
