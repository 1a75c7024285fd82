/*
 * Holds a service-provider key pair as an encrypted PEM private key plus a PEM certificate, and
 * turns it into an OpenSAML credential for signing or decryption by the caller.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.x509.X509Credential;

public record SAMLCredential(
        @JsonProperty("private_key") EncryptedValue privateKey,
        @JsonProperty("certificate") String certificate
) {
    /**
     * Parses the certificate first, then decrypts and parses the key. Any failure in these steps,
     * checked or not, is wrapped in SAMLException with the original cause kept.
     */
    public X509Credential asX509Credential(EncryptedValueService encryptedValueService) throws SAMLException {
        try {
            final X509Certificate x509Certificate = SAMLCredentialUtils.parsePemEncodedCertificate(certificate());

            final PrivateKey privateKey = SAMLCredentialUtils.parsePemEncodedPrivateKey(encryptedValueService, privateKey());

            return CredentialSupport.getSimpleCredential(x509Certificate, privateKey);
        } catch (Exception e) {
            throw new SAMLException(e);
        }
    }

    @JsonProperty("private_key")
    public EncryptedValue privateKey() {
        return privateKey;
    }

    @JsonProperty("certificate")
    public String certificate() {
        return certificate;
    }
}
