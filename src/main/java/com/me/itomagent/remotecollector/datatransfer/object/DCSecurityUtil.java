/*
 * Routes every payload encryption and decryption to one DCSecurityIfc. It is held in a volatile
 * static field, so the value given to setSecurityIfc is seen by all threads.
 */
package com.me.itomagent.remotecollector.datatransfer.object;

import java.security.GeneralSecurityException;

/**
 * Holds the encryption in use; set once at startup.
 */
public class DCSecurityUtil {

    private static volatile DCSecurityIfc securityIfc = null;

    private DCSecurityUtil() {
    }

    public static void setSecurityIfc(DCSecurityIfc ifc) {
        securityIfc = ifc;
    }

    public static byte[] encrypt(byte[] data, String key) throws GeneralSecurityException {
        return current().encrypt(data, key);
    }

    public static byte[] decrypt(byte[] data, String key) throws GeneralSecurityException {
        return current().decrypt(data, key);
    }

    private static DCSecurityIfc current() {
        // The field is read once into a local, so the null check and the call use the same
        // implementation. When none is set, the caller gets an IllegalStateException rather than a
        // NullPointerException.
        DCSecurityIfc ifc = securityIfc;
        if (ifc == null) {
            throw new IllegalStateException("No security implementation set");
        }
        return ifc;
    }
}
