// Stand-in for the host server's older failover manager (outside code, not in this repository):
// not in use on a standalone server. Tests may change the field.
package com.adventnet.nms.admin;

public class BEFailOverManager {
    public static boolean opmFos = false;
    private static final BEFailOverManager instance = new BEFailOverManager();

    public static BEFailOverManager getInstance() {
        return instance;
    }

    public boolean isOpmFos() {
        return opmFos;
    }
}
