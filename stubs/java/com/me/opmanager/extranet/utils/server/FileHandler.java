// Stand-in for the host server's file access layer (outside code, not in this repository): plain
// local files under <root>/state; there is no shared folder here, so storage is always local.
package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.IOException;

public class FileHandler {
    private final File file;

    public FileHandler(String path) {
        file = new File(path);
    }

    public static String getFilePath(String relativePath) {
        return PureUtils.rootDir + File.separator + "state" + File.separator + relativePath;
    }

    // No network share is used, so it is never disconnected.
    public static boolean isNetworkShareDisconnected() {
        return false;
    }

    // 3 = local storage, the only kind here.
    public static int getFileStorageType() {
        return 3;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean mkdirs() {
        return file.mkdirs();
    }

    // A File[] (empty when the folder is missing or unreadable).
    public Object[] listFiles() {
        File[] files = file.listFiles();
        return files == null ? new File[0] : files;
    }

    public boolean isFile() {
        return file.isFile();
    }

    public String getName() {
        return file.getName();
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public String getCanonicalPath() throws IOException {
        return file.getCanonicalPath();
    }

    public boolean delete() {
        return file.delete();
    }

    // A move: the target's folder is made first when missing (callers move into folders that
    // nothing else creates, such as rc_incoming_files/unprocessed/<sensor>).
    public boolean renameTo(Object dest) {
        File target = (File) dest;
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        return file.renameTo(target);
    }

    public Object getFile() {
        return file;
    }
}
