// Stand-in for the host framework's security helper (outside code, not in this repository): random
// keys for the collectors' encryption; the host keeps no module-specific keys here.
package com.adventnet.me.itom.framework;

import java.security.SecureRandom;
import java.util.HexFormat;

public class ITOMSecurityUtil {
    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();
    private final SecureRandom random = new SecureRandom();

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    // 16 random bytes as 32 lowercase hex characters.
    public String getSecureRandomKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return HexFormat.of().formatHex(key);
    }

    // No module has its own key here.
    public String getModuleSpecificEARKey(String module) {
        return null;
    }

    // Not reached: there is no module key to decrypt with.
    public String decryptWithKey(String key, String data) {
        throw new UnsupportedOperationException("no module-specific keys in this server");
    }
}
