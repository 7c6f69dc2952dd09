// Stand-in for the host server's poll protocol contract (outside code, not in this repository):
// the poll engine hands a provider the due polled data of its protocol.
package com.adventnet.nms.poll;

import java.util.Vector;

public interface ProtocolProvider {
    void collectData(Vector pdatavector);
}
