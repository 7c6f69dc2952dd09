// Stand-in for the host's probe-to-central link (outside code, not in this repository): the probe
// and site ids of this server, 0 as it is not a probe. Tests may change the fields.
package com.me.opmanager.extranet.remote.communication.fw;

public class NOCServerCommAPI {
    public static long probeID = 0;
    public static long siteID = 0;
    private static final NOCServerCommAPI instance = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return instance;
    }

    public long getProbeID() {
        return probeID;
    }

    public long getSiteID() {
        return siteID;
    }
}
