// Stand-in for the host server's hardware monitoring settings (outside code, not in this
// repository): the global hardware properties, none here. Tests may fill them.
package com.manageengine.opmanager.hardwaremonitoring.util;

import java.sql.SQLException;
import java.util.Properties;

public class HardwareSensorUtil {
    public static Properties globalHardwareProps = new Properties();

    public static Properties getGlobalHardwareProps() throws SQLException {
        return globalHardwareProps;
    }
}
