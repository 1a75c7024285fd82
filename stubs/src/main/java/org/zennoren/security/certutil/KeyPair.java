// Stand-in for the host server's certificate utilities: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.certutil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** A private key with its public key and certificate. */
public record KeyPair(PrivateKey privateKey, PublicKey publicKey, X509Certificate certificate) {
    /** A new PKCS12 keystore holding the key and its certificate under the alias, protected by the password. */
    public KeyStore toKeystore(String alias, char[] password) throws GeneralSecurityException {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try {
            keyStore.load(null, null);
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
        keyStore.setKeyEntry(alias, privateKey, password, new Certificate[]{certificate});
        return keyStore;
    }
}
