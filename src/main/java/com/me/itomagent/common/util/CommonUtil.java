package com.me.itomagent.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Agent-wide settings: the root and shared folders, and the encryption keys of each sensor, kept
 * per type (server, poller) by key id.
 */
public class CommonUtil {

    private static final CommonUtil instance = new CommonUtil();

    private volatile String rootDir = null;
    private volatile String sharedFolder = null;
    private final Map<Long, TreeMap<Long, String>> serverKeys = new HashMap<>();
    private final Map<Long, TreeMap<Long, String>> pollerKeys = new HashMap<>();

    private CommonUtil() {
    }

    public static CommonUtil getInstance() {
        return instance;
    }

    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public String getSharedFolder() {
        return sharedFolder;
    }

    public void setSharedFolder(String sharedFolder) {
        this.sharedFolder = sharedFolder;
    }

    /**
     * A null key leaves that type alone; its id is then ignored.
     */
    public synchronized void addEncyptionKeys(long sensorId, String pollerKey, String serverKey, long serverKeyId, long pollerKeyId) {
        if (pollerKey != null) {
            pollerKeys.computeIfAbsent(sensorId, k -> new TreeMap<>()).put(pollerKeyId, pollerKey);
        }
        if (serverKey != null) {
            serverKeys.computeIfAbsent(sensorId, k -> new TreeMap<>()).put(serverKeyId, serverKey);
        }
    }

    /**
     * The poller key with the greatest id not above keyId (Long.MAX_VALUE gives the latest), or
     * null when there is none.
     */
    public synchronized String getPollerEncryptionKey(long sensorId, long keyId) {
        return floorKey(pollerKeys.get(sensorId), keyId);
    }

    public synchronized String getServerEncryptionKey(long sensorId, long keyId) {
        return floorKey(serverKeys.get(sensorId), keyId);
    }

    /**
     * -1 when the sensor has no server key.
     */
    public synchronized long getLatestServerEncryptionKeyID(long sensorId) {
        return latestId(serverKeys.get(sensorId));
    }

    public synchronized long getLatestPollerEncryptionKeyID(long sensorId) {
        return latestId(pollerKeys.get(sensorId));
    }

    private static String floorKey(TreeMap<Long, String> keys, long keyId) {
        Entry<Long, String> entry = keys == null ? null : keys.floorEntry(keyId);
        return entry == null ? null : entry.getValue();
    }

    private static long latestId(TreeMap<Long, String> keys) {
        return keys == null || keys.isEmpty() ? -1L : keys.lastKey();
    }
}
