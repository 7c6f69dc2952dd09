// Stand-in for the host framework's update-package certificate helper (outside code, not in this
// repository): a .ppm is a signed jar, accepted only when the JDK's jar verification passes and
// every entry is signed by a certificate held in the server keystore (FileConstants).
package com.adventnet.me.itom.framework.um;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UMCertificateUtil {
    // The server keystore's password (PKCS12 when made here; an existing JKS store is read too).
    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final UMCertificateUtil INSTANCE = new UMCertificateUtil();

    public static UMCertificateUtil getInstance() {
        return INSTANCE;
    }

    // False when the file is not a signed jar, an entry was changed after signing, an entry is
    // unsigned, or its signer's certificate is not in the keystore.
    public boolean verifyPatchFromKeyStore(String fileName) {
        try {
            KeyStore keyStore = KeyStore.getInstance(new File(FileConstants.MANAGEENGINE_KEYSTORE), KEYSTORE_PASSWORD.toCharArray());
            int signedEntries = 0;
            try (JarFile jar = new JarFile(new File(fileName), true)) {
                byte[] buf = new byte[8192];
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    // Reading the entry to its end is what checks its digest (SecurityException
                    // on a mismatch) and sets its code signers.
                    try (InputStream in = jar.getInputStream(entry)) {
                        while (in.read(buf) != -1) {
                            // read only
                        }
                    }
                    if (entry.isDirectory() || isSignatureFile(entry.getName())) {
                        continue;
                    }
                    if (!signedByKnownCertificate(entry.getCodeSigners(), keyStore)) {
                        return false;
                    }
                    signedEntries++;
                }
            }
            return signedEntries > 0;
        } catch (Exception e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "Signature check failed for " + fileName, e);
            return false;
        }
    }

    // Adds the X.509 certificate in the file to the keystore, making the keystore when missing.
    public void importCertificate(String certFile) throws Exception {
        Certificate cert;
        try (InputStream in = new FileInputStream(certFile)) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        File storeFile = new File(FileConstants.MANAGEENGINE_KEYSTORE);
        KeyStore keyStore;
        if (storeFile.exists()) {
            keyStore = KeyStore.getInstance(storeFile, KEYSTORE_PASSWORD.toCharArray());
        } else {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            if (storeFile.getParentFile() != null) {
                storeFile.getParentFile().mkdirs();
            }
        }
        if (keyStore.getCertificateAlias(cert) != null) {
            return;
        }
        String alias = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        keyStore.setCertificateEntry(alias, cert);
        try (OutputStream out = new FileOutputStream(storeFile)) {
            keyStore.store(out, KEYSTORE_PASSWORD.toCharArray());
        }
    }

    // The manifest and the signature files themselves (META-INF/MANIFEST.MF, *.SF, *.RSA, *.DSA,
    // *.EC) carry no code signers.
    private static boolean isSignatureFile(String name) {
        String upper = name.toUpperCase();
        if (!upper.startsWith("META-INF/") || upper.indexOf('/', "META-INF/".length()) >= 0) {
            return false;
        }
        return upper.equals("META-INF/MANIFEST.MF") || upper.endsWith(".SF") || upper.endsWith(".RSA")
                || upper.endsWith(".DSA") || upper.endsWith(".EC");
    }

    private static boolean signedByKnownCertificate(CodeSigner[] signers, KeyStore keyStore) throws Exception {
        if (signers == null) {
            return false;
        }
        for (CodeSigner signer : signers) {
            Certificate signerCert = signer.getSignerCertPath().getCertificates().get(0);
            if (keyStore.getCertificateAlias(signerCert) != null) {
                return true;
            }
        }
        return false;
    }
}
