// Stand-in for the host server's device object (outside code, not in this repository): its values
// are the properties ramSize, hardDiskSize (0 when unset), category, serialNumber and vendorID
// (null when unset).
package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.SnmpNode;

public class OpManagerObject extends SnmpNode {
    public long getRamSize() {
        return getLongProp("ramSize");
    }

    public long getHardDiskSize() {
        return getLongProp("hardDiskSize");
    }

    public String getCategory() {
        return getProp("category");
    }

    public String getSerialNumber() {
        return getProp("serialNumber");
    }

    public Long getVendorID() {
        String value = getProp("vendorID");
        return value == null ? null : Long.valueOf(value.trim());
    }
}
