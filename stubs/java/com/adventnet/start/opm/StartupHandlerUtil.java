// Stand-in for the host server's start-up helper (outside code, not in this repository): this
// server is the primary one. Tests may change the field.
package com.adventnet.start.opm;

public class StartupHandlerUtil {
    public static boolean primaryServer = true;
    private static final StartupHandlerUtil instance = new StartupHandlerUtil();

    public static StartupHandlerUtil getInstance() {
        return instance;
    }

    public boolean isPrimaryServer() {
        return primaryServer;
    }
}
