// Stand-in for the host server's file-integrity whitelist (outside code, not in this repository):
// records the files it is asked to add.
package com.adventnet.me.opmanager.server.whitelist.dao;

import org.json.JSONArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class WhitelistDao {
    /** One call: the files (JSON objects with fileName, filePath, currentChecksum), their status and who added them. */
    public record Added(JSONArray files, String status, String addedBy) {
    }

    public static final List<Added> added = new CopyOnWriteArrayList<>();

    public void addCustomFilesInDB(JSONArray files, String status, String addedBy) {
        Logger.getLogger(WhitelistDao.class.getName()).info("Whitelist " + status + " by " + addedBy + ": " + files);
        added.add(new Added(files, status, addedBy));
    }
}
