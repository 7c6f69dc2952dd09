// Stand-in for the host server's hardware metrics log (outside code, not in this repository):
// writes to java.util.logging.
package com.adventnet.me.opmanager.inventorymetricsdiscovery;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceMetricsLogger {
    static final Logger LOGGER = Logger.getLogger("devicemetrics");

    public static void error(int level, String message, Throwable t) {
        LOGGER.log(Level.SEVERE, message, t);
    }
}
