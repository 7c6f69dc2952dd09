// Stand-in for the host server's status poll settings (outside code, not in this repository): a
// device with a port number is polled over TCP, otherwise by ICMP ping; the availability library
// is used only when it is loaded.
package com.adventnet.me.opmanager.statuspoll;

public class OpmStatusPollDAO {
    private static final OpmStatusPollDAO instance = new OpmStatusPollDAO();

    public static OpmStatusPollDAO getInstance() {
        return instance;
    }

    public String getDeviceStatusPollProtocol(Long moID, int portNumber) {
        return portNumber > 0 ? "TCP" : "ICMP";
    }

    public boolean useDLLCheck(long moID, boolean dllLoaded) {
        return dllLoaded;
    }
}
