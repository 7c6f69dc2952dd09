// Stand-in for the host server's poll-result collector (outside code, not in this repository):
// records the poll results the remote collectors report, in order.
package com.adventnet.me.opmanager.server.poll;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class OpManagerDataCollector {
    public static final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    private static final OpManagerDataCollector instance = new OpManagerDataCollector();

    public static OpManagerDataCollector getInstance() {
        return instance;
    }

    public void processPollerData(Map<String, String> pollData) {
        Logger.getLogger(OpManagerDataCollector.class.getName()).fine("Poll result: " + pollData);
        received.add(pollData);
    }
}
