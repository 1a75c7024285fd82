/*
 * Static helpers that turn PEM or Base64 text into Java certificates and private keys through
 * Bouncy Castle, turn keys and certificates back into PEM text, and build SAMLCertInfo summaries
 * keyed by SHA-256 fingerprint. Private keys stored as EncryptedValue are decrypted through the
 * given service before parsing.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;

public class SAMLCredentialUtils {
    private SAMLCredentialUtils() {
        // Prevent instantiation
    }

    /**
     * Blank input fails with IOException before any parsing. Only the first PEM object is read,
     * and it must be an X.509 certificate.
     */
    public static X509Certificate parsePemEncodedCertificate(final String certificate) throws IOException, CertificateException {
        if (StringUtils.isBlank(certificate)) {
            throw new IOException("Certificate is empty.");
        }

        try (final PEMParser parser = new PEMParser(new StringReader(certificate))) {
            final Object parsedObject = parser.readObject();
            if (!(parsedObject instanceof X509CertificateHolder certificateHolder)) {
                throw new CertificateException("Unsupported certificate format. Make sure that it is an X.509 certificate and not encrypted!");
            }

            // The conversion names the provider "BC", so the Bouncy Castle security provider has
            // to be registered under that name for this to succeed.
            return new JcaX509CertificateConverter().setProvider("BC").getCertificate(certificateHolder);
        }
    }

    /**
     * Expects the Base64 of DER bytes with no PEM header lines. The MIME decoder accepts line
     * breaks inside the text.
     */
    public static X509Certificate parseBase64EncodedCertificate(final String encodedCertificate) throws IOException, CertificateException {
        if (StringUtils.isBlank(encodedCertificate)) {
            throw new IOException("Certificate is empty.");
        }
        final byte[] certificateBytes = Base64.getMimeDecoder().decode(encodedCertificate);
        final X509CertificateHolder certificateHolder = new X509CertificateHolder(certificateBytes);
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(certificateHolder);
    }

    public static PrivateKey parsePemEncodedPrivateKey(final EncryptedValueService encryptedValueService, final EncryptedValue privateKey) throws IOException, InvalidKeyException {
        return parsePemEncodedPrivateKey(encryptedValueService.decrypt(privateKey));
    }

    /**
     * Blank input fails with InvalidKeyException. Only the first PEM object is read.
     */
    public static PrivateKey parsePemEncodedPrivateKey(final String privateKeyPem) throws IOException, InvalidKeyException {
        if (StringUtils.isBlank(privateKeyPem)) {
            throw new InvalidKeyException("Private key is not set!");
        }

        try (final PEMParser parser = new PEMParser(new StringReader(privateKeyPem))) {
            final Object parsedObject = parser.readObject();
            switch (parsedObject) {
                // An unencrypted PKCS#8 block parses to PrivateKeyInfo, while a PKCS#1 block
                // parses to a key pair whose private part is then extracted.
                case PrivateKeyInfo privateKeyInfo -> {
                    return new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(privateKeyInfo);
                }
                case PEMKeyPair keyPair -> {
                    return new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(keyPair.getPrivateKeyInfo());
                }
                // Covers text with no PEM object (null) and every other object type, such as
                // encrypted keys.
                case null, default -> {
                    throw new InvalidKeyException("Unsupported private key format. Make sure that the private key is in PKCS#1 or PKCS#8 format and is not encrypted!");
                }
            }
        }
    }

    public static String encodeAsPkcs8Pem(Key key) throws IOException {
        return encodeObjectAsPkcs8Pem(key);
    }

    public static String encodeAsPkcs8Pem(Certificate cert) throws IOException {
        return encodeObjectAsPkcs8Pem(cert);
    }

    /**
     * Null input fails with IllegalArgumentException instead of writing an empty string.
     */
    private static String encodeObjectAsPkcs8Pem(Object obj) throws IOException {
        if (obj == null) {
            throw new IllegalArgumentException("Object cannot be null");
        }

        final StringWriter writer = new StringWriter();
        try (final JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(obj);
        }
        // Read only after the try block has closed the PEM writer, so the buffered output has
        // reached the StringWriter.
        return writer.toString();
    }

    /**
     * Every certificate must parse, and checked failures are wrapped as unchecked exceptions that
     * abort the whole call. Map keys are the uppercase SHA-256 fingerprints, and Collectors.toMap
     * throws IllegalStateException if the same certificate appears twice.
     */
    public static Map<String, SAMLCertInfo> getCertInfo(List<String> certs) {
        return certs.stream()
                .map(cert -> {
                    try {
                        return parsePemEncodedCertificate(cert);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    } catch (CertificateException e) {
                        throw new RuntimeException(e);
                    }
                })
                .map(cert -> {
                    try {
                        return SAMLCertInfo.fromX509Cert(cert);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                })
                .collect(Collectors.toMap(SAMLCertInfo::sha256Fingerprint, Function.identity()));
    }
}
