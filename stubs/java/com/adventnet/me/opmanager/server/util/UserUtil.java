// Stand-in for the host server's user rights (outside code, not in this repository): the user here
// administers every module.
package com.adventnet.me.opmanager.server.util;

public class UserUtil {
    private static final UserUtil instance = new UserUtil();

    public static UserUtil getInstance() {
        return instance;
    }

    public boolean isModuleEnabledForCurrentUser(String module) {
        return true;
    }
}
