// Stand-in for the host server's custom fields (outside code, not in this repository): records the
// devices it is asked to add custom fields for.
package com.adventnet.me.opmanager.server.util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class CustomFieldsUtil {
    /** Device names handed to addCustomField, in order. */
    public static final List<String> devices = new CopyOnWriteArrayList<>();
    private static final CustomFieldsUtil instance = new CustomFieldsUtil();

    public static CustomFieldsUtil getInstance() {
        return instance;
    }

    public void addCustomField(String[] deviceNames) {
        Logger.getLogger(CustomFieldsUtil.class.getName()).fine("Custom fields for " + Arrays.toString(deviceNames));
        devices.addAll(Arrays.asList(deviceNames));
    }
}
