// Stand-in for the host server's hardware metrics reader (outside code, not in this repository):
// the latest metrics per device name, and a record of each hardware-change check it is handed.
package com.adventnet.me.opmanager.inventorymetricsdiscovery;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceMetricsUtil {
    /** One hardware-change check: the device with its current and previous metrics. */
    public record HardwareChange(OpManagerObject device, DeviceMetrics current, DeviceMetrics previous) {
    }

    public static final Map<String, DeviceMetrics> metricsByDevice = new ConcurrentHashMap<>();
    public static final Map<String, Timestamp> updatedTimeByDevice = new ConcurrentHashMap<>();
    public static final List<HardwareChange> hardwareChanges = new CopyOnWriteArrayList<>();

    /** The latest metrics stored for the device, or null before its first report. */
    public static DeviceMetrics getDeviceMetricsInfo(String deviceName) {
        return metricsByDevice.get(deviceName);
    }

    public static void generateEventForHardwareChange(OpManagerObject device, DeviceMetrics current, DeviceMetrics previous) {
        DeviceMetricsLogger.LOGGER.fine("Hardware change check: " + previous + " -> " + current);
        hardwareChanges.add(new HardwareChange(device, current, previous));
    }
}
