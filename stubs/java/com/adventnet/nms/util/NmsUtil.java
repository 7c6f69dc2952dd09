// Stand-in for the host server's global state (outside code, not in this repository): edition and
// role flags with the values of a standalone primary server (the start sets isOPM), the relational store, the host APIs
// and resource strings. Tests may change the flags.
package com.adventnet.nms.util;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.topodb.TopoAPI;

public class NmsUtil {
    public static boolean isOPM = false;
    public static boolean isOPMPLUS = false;
    public static boolean isOPMLiteEdition = false;
    public static boolean isOPMStandardEdition = false;
    public static boolean isRMMEdition = false;
    public static boolean isNetFlow = false;
    public static boolean isNFAStdEdition = false;
    public static boolean isCentral = false;
    public static boolean isProbe = false;
    public static boolean isMiniPollerEnabled = false;
    public static boolean isDBConnectionAlive = true;
    /** 0 standalone, 2 probe (forwards its changes to the central server). */
    public static int serverRole = 0;
    public static String probeKey = "probe";
    public static RelationalAPI relapi = new RelationalAPI();

    public static Object getAPI(String name) {
        switch (name) {
            case "TopoAPI":
                return TopoAPI.getInstance();
            case "PollAPI":
                return PollAPI.getInstance();
            default:
                return null;
        }
    }

    /** No resource bundles here: the key is its own text. */
    public static String GetString(String key) {
        return key;
    }

    public static String getProbeKey() {
        return probeKey;
    }

    public static int getServerRole() {
        return serverRole;
    }
}
