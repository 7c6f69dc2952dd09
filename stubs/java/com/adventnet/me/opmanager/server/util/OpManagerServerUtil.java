// Stand-in for the host server's audit operation ids (outside code, not in this repository): audit
// operation name to id.
package com.adventnet.me.opmanager.server.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpManagerServerUtil {
    public static final Map<String, Object> auditOperations = new ConcurrentHashMap<>(
            Map.of("webclient.audit.remotecollector.configure", 1L));
}
