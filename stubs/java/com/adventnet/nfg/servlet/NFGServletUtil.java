// Stand-in for the host's sensor request check (outside code, not in this repository): a sensor is
// valid when the host's registry (the Netflow_Sensor table) holds it with that unique id; a valid
// call records the sensor's contact time.
package com.adventnet.nfg.servlet;

import com.adventnet.nms.store.relational.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NFGServletUtil {
    private static final NFGServletUtil INSTANCE = new NFGServletUtil();

    public static NFGServletUtil getInstance() {
        return INSTANCE;
    }

    // The third argument is not used here.
    public boolean isValidSensor(String sensorID, String uniqueID, String unused) {
        if (sensorID == null || uniqueID == null) {
            return false;
        }
        // Matching and recording the contact time is one statement: a row is updated only when
        // both the id and the unique id match.
        String sql = "UPDATE Netflow_Sensor SET LAST_CONTACTED_TIME = ? WHERE SENSOR_ID = ? AND UNIQUE_ID = ?";
        try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(sql)) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setLong(2, Long.parseLong(sensorID.trim()));
            ps.setString(3, uniqueID);
            return ps.executeUpdate() > 0;
        } catch (SQLException | NumberFormatException e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Could not check sensor " + sensorID, e);
            return false;
        }
    }
}
