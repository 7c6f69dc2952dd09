// Stand-in for the host server's flow-generator administration (outside code, not in this
// repository): no flow generator is configured here; a state change is only logged.
package com.adventnet.nfg.util;

import com.adventnet.nms.util.NmsLogMgr;

public class NFGUtil {
    private static final NFGUtil INSTANCE = new NFGUtil();

    public static NFGUtil getInstance() {
        return INSTANCE;
    }

    public void updateNFGState(long sensorID, long state) {
        NmsLogMgr.MISCERR.log("Flow generator state of sensor " + sensorID + " set to " + state, 3);
    }
}
