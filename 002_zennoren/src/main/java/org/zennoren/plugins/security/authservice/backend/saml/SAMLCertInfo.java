/*
 * Describes an X.509 certificate for JSON output: its PEM text, SHA-1 and SHA-256 fingerprints,
 * subject, issuer and validity window. fromX509Cert builds it from a parsed certificate, and
 * SAMLCredentialUtils.getCertInfo uses it keyed by the SHA-256 fingerprint.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;

public record SAMLCertInfo(
        @JsonProperty("certificate") String certificate,
        @JsonProperty("sha1_fingerprint") String sha1Fingerprint,
        @JsonProperty("sha256_fingerprint") String sha256Fingerprint,
        @JsonProperty("subject") String subject,
        @JsonProperty("issuer") String issuer,
        @JsonProperty("valid_from") OffsetDateTime validFrom,
        @JsonProperty("valid_to") OffsetDateTime validTo
) {
    /**
     * The stored fingerprint is kept as given (lowercase hex from fromX509Cert) but always read in
     * uppercase with Locale.ROOT, so "ab12" comes back as "AB12". Map keys in getCertInfo take
     * this uppercase form.
     */
    @Override
    public String sha1Fingerprint() {
        return sha1Fingerprint.toUpperCase(Locale.ROOT);
    }

    @Override
    public String sha256Fingerprint() {
        return sha256Fingerprint.toUpperCase(Locale.ROOT);
    }

    /**
     * Both fingerprints are hashed over the DER encoding from getEncoded. An encoding failure is
     * rethrown as IOException. The validity dates are converted to OffsetDateTime at UTC.
     */
    public static SAMLCertInfo fromX509Cert(X509Certificate cert) throws IOException {
        final byte[] encoded;
        try {
            encoded = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IOException("Couldn't encode certificate", e);
        }

        return new SAMLCertInfo(
                SAMLCredentialUtils.encodeAsPkcs8Pem(cert),
                DigestUtils.sha1Hex(encoded),
                DigestUtils.sha256Hex(encoded),
                cert.getSubjectX500Principal().getName(),
                cert.getIssuerX500Principal().getName(),
                OffsetDateTime.ofInstant(cert.getNotBefore().toInstant(), ZoneOffset.UTC),
                OffsetDateTime.ofInstant(cert.getNotAfter().toInstant(), ZoneOffset.UTC)
        );
    }

    @JsonProperty("certificate")
    public String certificate() {
        return certificate;
    }

    @JsonProperty("subject")
    public String subject() {
        return subject;
    }

    @JsonProperty("issuer")
    public String issuer() {
        return issuer;
    }

    @JsonProperty("valid_from")
    public OffsetDateTime validFrom() {
        return validFrom;
    }

    @JsonProperty("valid_to")
    public OffsetDateTime validTo() {
        return validTo;
    }
}
