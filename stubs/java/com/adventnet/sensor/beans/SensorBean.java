// Stand-in for the host server's sensor record (outside code, not in this repository): one row of
// the Netflow_Sensor table, the registry of remote collectors. The static lookups read the table
// each time; setSensorState changes only this copy (SensorUtil.updateSensorState writes the row).
package com.adventnet.sensor.beans;

import com.adventnet.nms.store.relational.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

public class SensorBean {
    private long sensorID;
    private String sensorName;
    private String sensorIP;
    private String sensorType;
    private long sensorBuildNo;
    private long sensorState;
    private long sensorContactTime;

    /** Every registered sensor by id, in id order. */
    public static LinkedHashMap<Long, SensorBean> getAllSensors() {
        return read("select * from Netflow_Sensor order by SENSOR_ID", null);
    }

    /** Null when no sensor has that id. */
    public static SensorBean getSensor(long sensorID) {
        return read("select * from Netflow_Sensor where SENSOR_ID = ?", sensorID).get(sensorID);
    }

    /** Null when no sensor has that name. */
    public static Long getSensorIDForName(String sensorName) {
        LinkedHashMap<Long, SensorBean> found = read("select * from Netflow_Sensor where SENSOR_NAME = ? order by SENSOR_ID", sensorName);
        return found.isEmpty() ? null : found.keySet().iterator().next();
    }

    private static LinkedHashMap<Long, SensorBean> read(String sql, Object param) {
        LinkedHashMap<Long, SensorBean> sensors = new LinkedHashMap<>();
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(sql)) {
            if (param != null) {
                ps.setObject(1, param);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    SensorBean s = new SensorBean();
                    s.sensorID = rs.getLong("SENSOR_ID");
                    s.sensorName = rs.getString("SENSOR_NAME");
                    s.sensorIP = rs.getString("SENSOR_IP");
                    s.sensorType = rs.getString("SENSOR_TYPE");
                    s.sensorBuildNo = rs.getLong("BUILD_NO");
                    s.sensorState = rs.getLong("STATE");
                    s.sensorContactTime = rs.getLong("LAST_CONTACTED_TIME");
                    sensors.put(s.sensorID, s);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return sensors;
    }

    public long getSensorID() {
        return sensorID;
    }

    public String getSensorName() {
        return sensorName;
    }

    public String getSensorIP() {
        return sensorIP;
    }

    public String getSensorType() {
        return sensorType;
    }

    public long getSensorBuildNo() {
        return sensorBuildNo;
    }

    public long getSensorState() {
        return sensorState;
    }

    public void setSensorState(long sensorState) {
        this.sensorState = sensorState;
    }

    public long getSensorContactTime() {
        return sensorContactTime;
    }
}
