// Stand-in for the host server's log holders (outside code, not in this repository).
package com.adventnet.nms.util;

public class NmsLogMgr {
    public static final NmsLogger MISCERR = new NmsLogger("miscerr");
}
