// Stand-in for the host server's poller of one device category (outside code, not in this
// repository): records the data remote collectors report for its category.
package com.adventnet.me.opmanager.server.poll;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class CategoryPoller {
    private final String category;
    public final List<Properties> received = new CopyOnWriteArrayList<>();

    public CategoryPoller(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void processRemotePollerData(Properties data) {
        Logger.getLogger(CategoryPoller.class.getName()).fine("Data for category " + category + ": " + data);
        received.add(data);
    }
}
