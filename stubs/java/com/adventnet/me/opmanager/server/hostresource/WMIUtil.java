// Stand-in for the host server's WMI settings (outside code, not in this repository): WMI
// discovery is not NTLM based here. Tests may change the field.
package com.adventnet.me.opmanager.server.hostresource;

public class WMIUtil {
    public static boolean ntlmBasedDiscovery = false;

    public static boolean isNTLMBasedDiscoveryForWMI() {
        return ntlmBasedDiscovery;
    }
}
