// Stand-in for the host server's vendor registry (outside code, not in this repository): vendor
// names by vendor id; none are registered here, so there is no name (null). Tests may fill the map.
package com.adventnet.me.opmanager.server.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpManagerUtil {
    public static final Map<Long, String> vendorNames = new ConcurrentHashMap<>();

    public static String getVendorName(Long vendorID) {
        return vendorID == null ? null : vendorNames.get(vendorID);
    }
}
