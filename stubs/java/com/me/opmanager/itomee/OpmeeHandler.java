// Stand-in for the host's enterprise probe registry (outside code, not in this repository): probe
// names by probe id. A standalone server has no probes, so the map starts empty; tests may fill it.
package com.me.opmanager.itomee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpmeeHandler {
    /** Probe id (as a string) to probe name. */
    public static final Map<String, String> probeNames = new ConcurrentHashMap<>();
    private static final OpmeeHandler instance = new OpmeeHandler();

    public static OpmeeHandler getInstance() {
        return instance;
    }

    /** The name of the probe with that id, or null when there is none. */
    public String getProbeName(String probeID) {
        return probeID == null ? null : probeNames.get(probeID);
    }

    /** Probes are shown by their name. */
    public String getProbeDisplayName(String probeName) {
        return probeName;
    }

    /** The id of the probe with that name, or -1 when there is none. */
    public long getProbeIDForProbeName(String probeName) {
        for (Map.Entry<String, String> entry : probeNames.entrySet()) {
            if (entry.getValue().equals(probeName)) {
                return Long.parseLong(entry.getKey());
            }
        }
        return -1;
    }
}
