// Stand-in for the host server's CLI credential details (outside code, not in this repository):
// no credential is known here (id -1) and there are no login prompt details (an empty DataObject).
package com.adventnet.nms.topodb;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

public class DeepDiscovery {

    public long getCredentialID(String credentialName) {
        return -1;
    }

    public DataObject getlinuxPromptDetails(long credentialID) {
        return new WritableDataObject();
    }
}
