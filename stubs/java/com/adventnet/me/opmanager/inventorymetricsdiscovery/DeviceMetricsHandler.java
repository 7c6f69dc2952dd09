// Stand-in for the host server's hardware metrics store (outside code, not in this repository):
// keeps the latest metrics of each device in DeviceMetricsUtil, where the previous ones are read.
package com.adventnet.me.opmanager.inventorymetricsdiscovery;

import java.sql.Timestamp;
import java.util.Properties;

public class DeviceMetricsHandler {

    public void storeMetricInfo(String deviceName, DeviceMetrics metrics, Timestamp updatedTime, Properties props) {
        DeviceMetricsLogger.LOGGER.fine("Metrics of " + deviceName + " at " + updatedTime + ": " + props);
        DeviceMetricsUtil.metricsByDevice.put(deviceName, metrics);
        DeviceMetricsUtil.updatedTimeByDevice.put(deviceName, updatedTime);
    }
}
