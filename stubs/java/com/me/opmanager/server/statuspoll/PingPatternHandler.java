// Stand-in for the host server's ping settings (outside code, not in this repository): records the
// collectors whose ping parameters it is asked to set.
package com.me.opmanager.server.statuspoll;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class PingPatternHandler {
    /** Collector ids handed to setPingParams, in order. */
    public static final List<Long> collectors = new CopyOnWriteArrayList<>();

    public static void setPingParams(long collectorID) {
        Logger.getLogger(PingPatternHandler.class.getName()).fine("Ping parameters for collector " + collectorID);
        collectors.add(collectorID);
    }
}
