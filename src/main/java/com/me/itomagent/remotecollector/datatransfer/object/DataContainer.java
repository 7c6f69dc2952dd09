package com.me.itomagent.remotecollector.datatransfer.object;

import com.me.itomagent.common.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One unit of data exchanged with a remote collector: addressing (sensor, notification type,
 * priority), what the data is (unique identifier, request type, module type), user properties and
 * the payload. Priority 0 is on-demand data answered at once.
 */
public class DataContainer implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger("rcout");

    private String sensorID = null;
    private int notificationType = 0;
    private int dataPriority = 1;
    private final String uniqueIdentifier;
    private final String requestType;
    private final String moduleType;
    private Properties userProperties = new Properties();
    private Object objectData;
    private final boolean doEncryption;
    /** Sensor and id of the server key the payload is encrypted with; null while it is plain. */
    private String encryptionSensorID = null;
    private String encryptionKeyID = null;

    DataContainer(Object objectData, String uniqueIdentifier, String requestType, String moduleType, boolean doEncryption) {
        this.objectData = objectData;
        this.uniqueIdentifier = uniqueIdentifier;
        this.requestType = requestType;
        this.moduleType = moduleType;
        this.doEncryption = doEncryption;
    }

    public String getSensorID() {
        return sensorID;
    }

    public void setSensorID(String sensorID) {
        this.sensorID = sensorID;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public int getDataPriority() {
        return dataPriority;
    }

    public void setDataPriority(int dataPriority) {
        this.dataPriority = dataPriority;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public String getRequestType() {
        return requestType;
    }

    public Properties getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(Properties userProperties) {
        this.userProperties = userProperties;
    }

    /**
     * The payload; an encrypted payload is decrypted with the sensor's server key of the id used
     * to encrypt it.
     */
    public Object getObjectData() {
        if (encryptionKeyID == null) {
            return objectData;
        }
        try {
            byte[] plain = DCSecurityUtil.decrypt((byte[]) objectData, serverKey(encryptionSensorID, encryptionKeyID));
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain))) {
                return in.readObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decrypt the data of sensor " + encryptionSensorID + " with key " + encryptionKeyID, e);
        }
    }

    /**
     * Encrypts the payload with the sensor's server key of id keyID, only when the container was
     * made with encryption and is not encrypted for that sensor and key yet (one container sent to
     * several sensors is encrypted anew for each). A sensor with no such key gets the payload
     * plain, decrypted back when it was encrypted for another sensor.
     */
    public void performDataEncryptionIfNeeded(String keyID) {
        if (!doEncryption || (keyID.equals(encryptionKeyID) && sensorID.equals(encryptionSensorID))) {
            return;
        }
        String key = CommonUtil.getInstance().getServerEncryptionKey(Long.parseLong(sensorID), Long.parseLong(keyID));
        objectData = getObjectData();
        encryptionSensorID = null;
        encryptionKeyID = null;
        if (key == null) {
            LOGGER.log(Level.WARNING, "No server key {0} for sensor {1}: its data is sent plain", new Object[]{keyID, sensorID});
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(objectData);
            }
            objectData = DCSecurityUtil.encrypt(bytes.toByteArray(), key);
            encryptionSensorID = sensorID;
            encryptionKeyID = keyID;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt the data of sensor " + sensorID + " with key " + keyID, e);
        }
    }

    private static String serverKey(String sensorID, String keyID) throws IOException {
        String key = CommonUtil.getInstance().getServerEncryptionKey(Long.parseLong(sensorID), Long.parseLong(keyID));
        if (key == null) {
            throw new IOException("No server key " + keyID + " for sensor " + sensorID);
        }
        return key;
    }
}
