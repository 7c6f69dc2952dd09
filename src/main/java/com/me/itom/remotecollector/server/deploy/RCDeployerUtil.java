package com.me.itom.remotecollector.server.deploy;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton with file-system helpers for the collector upgrade.
 */
public class RCDeployerUtil {
    private static RCDeployerUtil instance;
    private static Logger logger = Logger.getLogger("rcout");

    private RCDeployerUtil() {}

    public static synchronized RCDeployerUtil getInstance() {
        if (instance == null) {
            instance = new RCDeployerUtil();
        }
        return instance;
    }

    /**
     * Checks the available disk space for RC upgrade.
     *
     * @return true if sufficient space is available, false otherwise.
     */
    public boolean checkAvailDiskSpaceForRCUpgrade() {
        //Min of 300MB.
        long requiredSpace = RCDeployerConstants.RC_REQUIRED_DISK_SPACE;
        return checkDiskSpace(RCDeployerConstants.RC_FOLDER, requiredSpace);
    }

    /**
     * Checks the available disk space for a specified folder.
     *
     * @param folderPath     The path of the folder to check.
     * @param requiredSpace  The required space in bytes.
     * @return true if sufficient space is available, false otherwise.
     */
    public boolean checkDiskSpace(String folderPath, long requiredSpace) {
        File folder = new File(folderPath);
        logger.log(Level.INFO, "Checking disk space for folder: {0}, Required space: {1} bytes", new Object[]{folderPath, requiredSpace});
        // A missing path, or a path that is a plain file, counts as not enough space.
        if (folder.exists() && folder.isDirectory()) {
            long usableSpace = folder.getUsableSpace();
            logger.log(Level.INFO, "Usable space in folder {0}: {1} bytes", new Object[]{folderPath, usableSpace});
            return usableSpace >= requiredSpace;
        }
        return false;
    }
    /**
     * Checks and creates directories if they do not exist.
     *
     * @param path The path of the directory to check and create.
     */
    public void checkAndCreateDirs(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // The mkdirs result is ignored, so a failure to create goes unnoticed here.
            file.mkdirs();
        }
    }
    /**
     * Deletes all files in a specified folder and its subfolders, leaving the directories in place.
     *
     * @param path The path of the folder to delete files from.
     */
    public void deleteFiles(String path) {
        // Recurses into subfolders. Failed deletes are ignored.
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            // listFiles returns null on an I/O error, and that folder is then skipped.
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        deleteFiles(file.getAbsolutePath());
                    }
                }
            }
        }
    }
}
