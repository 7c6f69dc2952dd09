// Stand-in for the host server's discovery (outside code, not in this repository): records the
// devices remote collectors discover and rediscover, and holds the discovery settings. Tests may
// change the settings.
package com.adventnet.me.opmanager.server.discovery;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class DiscoveryUtil {
    /** A device a remote collector discovered (profile null) or rediscovered (profileId set). */
    public record Discovered(Properties deviceProps, Properties profileProps, String profileId, Long pollerID) {
    }

    public static final List<Discovered> discovered = new CopyOnWriteArrayList<>();
    public static final List<Discovered> rediscovered = new CopyOnWriteArrayList<>();
    /** Devices waiting to be moved to a remote collector: MO id to collector id. */
    public static final Map<Long, Long> remotePollerDevMap = new ConcurrentHashMap<>();
    public static Properties rediscProps = new Properties();
    public static int max_devices_per_remotecollector = 1000;

    static {
        rediscProps.setProperty("HARDWAREDETAILS", "true");
    }

    private static final DiscoveryUtil instance = new DiscoveryUtil();
    private static final Logger LOGGER = Logger.getLogger(DiscoveryUtil.class.getName());

    public static DiscoveryUtil getInstance() {
        return instance;
    }

    public void processPollerData(Properties deviceProps, Properties profileProps, Long pollerID) {
        LOGGER.fine("Discovered by collector " + pollerID + ": " + deviceProps);
        discovered.add(new Discovered(deviceProps, profileProps, null, pollerID));
    }

    public void processRediscoveryData(Properties deviceProps, String profileId, Long pollerID) {
        LOGGER.fine("Rediscovered by collector " + pollerID + " (profile " + profileId + "): " + deviceProps);
        rediscovered.add(new Discovered(deviceProps, null, profileId, pollerID));
    }
}
