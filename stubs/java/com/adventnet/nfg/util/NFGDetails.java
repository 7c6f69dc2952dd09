// Stand-in for the host server's flow-generator details (outside code, not in this repository):
// no flow generator is configured here, so there are no details for any sensor.
package com.adventnet.nfg.util;

public class NFGDetails {
    public static NFGDetails getNFGDetails(long sensorID) {
        return null;
    }
}
