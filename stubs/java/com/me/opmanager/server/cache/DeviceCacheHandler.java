// Stand-in for the host server's device cache (outside code, not in this repository): a device is
// looked up in the topology store by its MO id.
package com.me.opmanager.server.cache;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;

public class DeviceCacheHandler {
    private static final DeviceCacheHandler INSTANCE = new DeviceCacheHandler();

    public static DeviceCacheHandler getInstance() {
        return INSTANCE;
    }

    /** Null when the topology store holds no object with that MO id. */
    public DeviceCache getDevice(long moID) {
        ManagedObject mo = TopoAPI.getInstance().getObjectByMoID(moID);
        return mo == null ? null : new DeviceCache(mo);
    }
}
