// Stand-in for the host server's device removal (outside code, not in this repository): removes
// the named objects from the topology store.
package com.adventnet.me.opmanager.server;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;

public class DeleteDevices {
    public void delete(String[] names) {
        TopoAPI api = TopoAPI.getInstance();
        for (String name : names) {
            try {
                ManagedObject mo = api.getByName(name);
                if (mo != null) {
                    api.deleteObject(mo);
                }
            } catch (Exception e) {
                NmsLogMgr.MISCERR.fail("Could not delete device " + name, e);
            }
        }
    }
}
