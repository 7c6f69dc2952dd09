package com.me.itomagent.remotecollector.datatransfer.object;

import java.security.GeneralSecurityException;

/**
 * Encryption of container payloads with a sensor's key string.
 */
public interface DCSecurityIfc {

    byte[] encrypt(byte[] data, String key) throws GeneralSecurityException;

    byte[] decrypt(byte[] data, String key) throws GeneralSecurityException;
}
