// Stand-in for the host server's inventory (outside code, not in this repository): records the CLI
// MAC address and serial number reported for each device.
package com.adventnet.me.opmanager.discovery;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class InventoryCollection {
    /** One update: the device and the map it was handed ("MACADDRESS", "SERIALNUMBER"). */
    public record CliUpdate(OpManagerObject device, Map<?, ?> data) {
    }

    public static final List<CliUpdate> updates = new CopyOnWriteArrayList<>();
    private static final InventoryCollection instance = new InventoryCollection();

    public static InventoryCollection getInstance() {
        return instance;
    }

    public void checkandUpdateCLIMacAddressAndSerial(OpManagerObject device, Map<?, ?> data) {
        Logger.getLogger(InventoryCollection.class.getName()).fine("CLI MAC address and serial: " + data);
        updates.add(new CliUpdate(device, data));
    }
}
