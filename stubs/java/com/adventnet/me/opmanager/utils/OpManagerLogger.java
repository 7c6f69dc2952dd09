// Stand-in for the host server's log holders (outside code, not in this repository).
package com.adventnet.me.opmanager.utils;

import com.adventnet.nms.util.NmsLogger;

public class OpManagerLogger {
    public static final NmsLogger RC_ERR = new NmsLogger("rcerr");
    public static final NmsLogger RC_OUT = new NmsLogger("rcout");
    public static final NmsLogger DAIO_ERR = new NmsLogger("daioerr");
    public static final NmsLogger DISTERR = new NmsLogger("disterr");
    public static final NmsLogger DISTOUT = new NmsLogger("distout");
    public static final NmsLogger EE_ARCHIVELOG = new NmsLogger("eearchive");
}
