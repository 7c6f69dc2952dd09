// Stand-in for the host server's virtualization settings (outside code, not in this repository):
// the virtual types that mark a device as a virtualization host. Tests may change the set.
package com.manageengine.opmanager.virtual.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualizationUtil {
    public static final Set<String> virtualServerVTypes = ConcurrentHashMap.newKeySet();

    static {
        virtualServerVTypes.add("VMware");
        virtualServerVTypes.add("HyperV");
        virtualServerVTypes.add("Xen");
    }
}
