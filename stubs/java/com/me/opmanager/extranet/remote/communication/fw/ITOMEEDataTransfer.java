// Stand-in for the host's enterprise transfer between probe and central servers (outside code, not
// in this repository): there is no other server here, so each send is logged and kept in `sent`.
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class ITOMEEDataTransfer {
    /** One send: the method called, its module id, the region it is addressed to (null: none) and every argument. */
    public record Sent(String method, int moduleID, String regionID, List<Object> args) {
    }

    public static final List<Sent> sent = new CopyOnWriteArrayList<>();
    private static final Logger LOGGER = Logger.getLogger(ITOMEEDataTransfer.class.getName());
    private static final ITOMEEDataTransfer instance = new ITOMEEDataTransfer();

    public static ITOMEEDataTransfer getInstance() {
        return instance;
    }

    private void record(String method, int moduleID, String regionID, Object... args) {
        Sent s = new Sent(method, moduleID, regionID, Arrays.asList(args));
        LOGGER.info("Would send to another server: " + s);
        sent.add(s);
    }

    public void sendData(com.adventnet.persistence.DataObject dataObject, int moduleID) {
        record("sendData", moduleID, null, dataObject, moduleID);
    }

    public void sendData(com.adventnet.persistence.DataObject dataObject, int moduleID, int option, int option2) {
        record("sendData", moduleID, null, dataObject, moduleID, option, option2);
    }

    public void sendData(String operation, Criteria criteria, int moduleID, String regionID, int option) {
        record("sendData", moduleID, regionID, operation, criteria, moduleID, regionID, option);
    }

    public void sendData(DataObject dataObject, int moduleID, int option) {
        record("sendData", moduleID, null, dataObject, moduleID, option);
    }

    public void sendData(String regionID, DataObject dataObject, int moduleID) {
        record("sendData", moduleID, regionID, regionID, dataObject, moduleID);
    }

    public void sendUpdateQuery(UpdateQuery updateQuery, int moduleID, int option) {
        record("sendUpdateQuery", moduleID, null, updateQuery, moduleID, option);
    }

    public void sendDataObj(String operation, DataObject dataObject, int moduleID, String regionID, int option,
            String module, String action, String description) {
        record("sendDataObj", moduleID, regionID, operation, dataObject, moduleID, regionID, option, module, action,
                description);
    }

    /**
     * This stub neither reads nor sends the source files, so it never throws the IOException it
     * declares, however the paths stand; a real transfer has to read them and can fail on a
     * missing file.
     */
    public void sendFileToRegion(List<String> sourceFiles, Properties fileProps, String destFileName, int option,
            String regionID, boolean flag) throws IOException {
        record("sendFileToRegion", 0, regionID, sourceFiles, fileProps, destFileName, option, regionID, flag);
    }
}
