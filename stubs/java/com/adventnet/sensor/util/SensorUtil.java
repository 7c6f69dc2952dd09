// Stand-in for the host server's sensor administration (outside code, not in this repository):
// writes the Netflow_Sensor table. sensorIPs is the host's set of sensor addresses (nothing fills
// it here). A version is shown as its build number.
package com.adventnet.sensor.util;

import com.adventnet.nms.store.relational.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SensorUtil {
    private static final SensorUtil INSTANCE = new SensorUtil();
    public static final Set<String> sensorIPs = ConcurrentHashMap.newKeySet();

    public static SensorUtil getInstance() {
        return INSTANCE;
    }

    public String getNPSVersion(String buildNumber) {
        return buildNumber;
    }

    /** 0 up, 2 down. */
    public void updateSensorState(long sensorID, long state) {
        update("update Netflow_Sensor set STATE = ? where SENSOR_ID = ?", state, sensorID);
    }

    public void deleteSensor(long sensorID) {
        update("delete from Netflow_Sensor where SENSOR_ID = ?", sensorID);
    }

    private static void update(String sql, Object... params) {
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
