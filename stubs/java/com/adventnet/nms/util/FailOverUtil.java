// Stand-in for the host server's failover helper (outside code, not in this repository): a
// standalone primary server, with no failover details. Tests may change the fields.
package com.adventnet.nms.util;

import java.util.Properties;

public class FailOverUtil {
    /** "PRIMARY" here; a standby server answers "STANDBY". */
    public static String serverMode = "PRIMARY";
    /** Empty: no failover is configured. */
    public static Properties failoverDetails = new Properties();

    public static Properties getFailoverDetails() {
        return failoverDetails;
    }

    public static String getServerMode() {
        return serverMode;
    }
}
