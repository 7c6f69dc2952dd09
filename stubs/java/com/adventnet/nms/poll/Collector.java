// Stand-in for the host server's poll collector (outside code, not in this repository).
package com.adventnet.nms.poll;

public class Collector {
    public static PollMgr pollmgr = new PollMgr();
}
