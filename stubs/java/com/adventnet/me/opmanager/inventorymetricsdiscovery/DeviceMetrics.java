// Stand-in for the host server's hardware metrics of one device (outside code, not in this
// repository): the metric properties a remote collector reported.
package com.adventnet.me.opmanager.inventorymetricsdiscovery;

import java.util.Properties;

public class DeviceMetrics {
    private final Properties metrics;

    public DeviceMetrics(Properties metrics) {
        this.metrics = metrics;
    }

    public Properties getMetrics() {
        return metrics;
    }

    @Override
    public String toString() {
        return "DeviceMetrics" + metrics;
    }
}
