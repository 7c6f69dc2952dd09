// Stand-in for the host's flow-analysis enterprise roles (outside code, not in this repository): a
// standalone server is neither a reporting nor a collector server. Tests may change the fields.
package com.adventnet.nfaee.util;

public class NFAEEUtil {
    public static boolean reportingServer = false;
    public static boolean collectorServer = false;
    public static boolean internalColl = false;
    private static final NFAEEUtil instance = new NFAEEUtil();

    public static NFAEEUtil getInstance() {
        return instance;
    }

    public boolean isReportingServer() {
        return reportingServer;
    }

    public boolean isCollectorServer() {
        return collectorServer;
    }

    public boolean allowForInternalColl() {
        return internalColl;
    }
}
