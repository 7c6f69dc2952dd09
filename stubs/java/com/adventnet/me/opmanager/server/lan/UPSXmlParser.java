// Stand-in for the host server's UPS definitions (outside code, not in this repository): records
// the collectors it is asked to send the UPS data to; there are no UPS definitions here to send.
package com.adventnet.me.opmanager.server.lan;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class UPSXmlParser {
    /** Sensor ids handed to sendUPSDataToPoller, in order. */
    public static final List<String> sentTo = new CopyOnWriteArrayList<>();
    private static final UPSXmlParser instance = new UPSXmlParser();

    public static UPSXmlParser getInstance() {
        return instance;
    }

    public void sendUPSDataToPoller(String sensorID) {
        Logger.getLogger(UPSXmlParser.class.getName()).fine("UPS data for collector " + sensorID);
        sentTo.add(sensorID);
    }
}
