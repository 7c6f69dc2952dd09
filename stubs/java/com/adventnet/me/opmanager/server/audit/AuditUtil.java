// Stand-in for the host server's audit trail (outside code, not in this repository): records each
// audit entry it is handed.
package com.adventnet.me.opmanager.server.audit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class AuditUtil {
    public record Audit(Long operationID, String message, int status, String resource) {
    }

    public static final List<Audit> audits = new CopyOnWriteArrayList<>();
    private static final AuditUtil instance = new AuditUtil();

    public static AuditUtil getInstance() {
        return instance;
    }

    public void doAudit(Long operationID, String message, int status, String resource) {
        Audit audit = new Audit(operationID, message, status, resource);
        Logger.getLogger(AuditUtil.class.getName()).info("Audit: " + audit);
        audits.add(audit);
    }
}
