// Stand-in for the host server's credential store (outside code, not in this repository): no
// device has SNMPv3 credentials here, so the credential details are an empty DataObject.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

public class CredentialsUtil {
    private static final CredentialsUtil instance = new CredentialsUtil();

    public static CredentialsUtil getInstance() {
        return instance;
    }

    public DataObject getSnmpCredDetailsDO(long moID) {
        return new WritableDataObject();
    }
}
