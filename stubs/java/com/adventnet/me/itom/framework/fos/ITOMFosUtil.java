// Stand-in for the host framework's failover settings (outside code, not in this repository): the
// newer failover is off on a standalone server, so the other answers are not read. Tests may
// change the fields.
package com.adventnet.me.itom.framework.fos;

import java.util.Properties;

public class ITOMFosUtil {
    public static boolean mickeyFosEnabled = false;
    public static boolean mickeyMultiNodeFosEnabled = false;
    public static boolean virtualIpEnabled = false;
    public static boolean virtualHNEnabled = false;
    /** Folder shared by the failover nodes; none here. */
    public static String sharedFolder = null;
    public static String virtualIPorHost = null;
    public static String primaryHostName = null;
    public static String secondaryHostName = null;
    /** Failover configuration, e.g. "http.poll.connectorport". */
    public static Properties fosConfProps = new Properties();
    /** Failover parameters, e.g. "VIRTUAL_IP" and "DR_VIRTUAL_IP". */
    public static Properties fosParams = new Properties();

    private static final ITOMFosUtil instance = new ITOMFosUtil();

    public static ITOMFosUtil getInstance() {
        return instance;
    }

    public boolean isMickeyFosEnabled() {
        return mickeyFosEnabled;
    }

    public boolean isMickeyMultiNodeFosEnabled() {
        return mickeyMultiNodeFosEnabled;
    }

    public boolean isVirtualIpEnabled() {
        return virtualIpEnabled;
    }

    public boolean isVirtualHNEnabled() {
        return virtualHNEnabled;
    }

    public String getSharedFolder() {
        return sharedFolder;
    }

    public String getVirtualIPorHost() {
        return virtualIPorHost;
    }

    public String getPrimaryHostName() {
        return primaryHostName;
    }

    public String getSecondaryHostName() {
        return secondaryHostName;
    }

    public Properties getFosConfProps() {
        return fosConfProps;
    }

    public Properties getFosParams() {
        return fosParams;
    }
}
