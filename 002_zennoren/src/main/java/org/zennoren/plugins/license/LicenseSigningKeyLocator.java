package org.zennoren.plugins.license;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import io.jsonwebtoken.LocatorAdapter;
import io.jsonwebtoken.ProtectedHeader;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LicenseSigningKeyLocator extends LocatorAdapter<Key> {
    private final Logger LOG = LoggerFactory.getLogger(LicenseSigningKeyLocator.class);

    private static final String PREFIX_PUBSHA_256 = "pubsha256:";
    private static final String DEFAULT_KEYSTORE_PATH = "org/zennoren/plugins/license/license-keys.jks";
    private static final String DEFAULT_KEYSTORE_SECRET = "secret";
    private static final String DEFAULT_KEY_ALIAS = "graylog-license-key";

    // Alias of the Graylog License Manager root certificate, used as trust anchor for license certificate chains.
    private static final String LICENSE_MANAGER_ROOT_ALIAS = "graylog-licensemanager-root";

    // Name of the claim carrying the key alias, so we can match the right certificate.
    public static final String KEY_ALIAS_CLAIM_NAME = "keyAlias";

    private final String keystorePath;
    private final String keystoreSecret;
    private final String defaultKeyAlias;
    /**
     * Each certificate is stored twice in this one map, under its alias and under its public-key
     * fingerprint, so a lookup string can match either form. The map is filled only in the
     * constructor.
     */
    private final Map<String, X509Certificate> certificates = new HashMap<>();
    private final CertificateFactory certificateFactory;
    private final CertPathValidator certPathValidator;

    public LicenseSigningKeyLocator() {
        this(DEFAULT_KEYSTORE_PATH, DEFAULT_KEYSTORE_SECRET, DEFAULT_KEY_ALIAS);
    }

    @VisibleForTesting
    LicenseSigningKeyLocator(String keystorePath, String keystoreSecret, String defaultKeyAlias) {
        this.keystorePath = Objects.requireNonNull(keystorePath);
        this.keystoreSecret = Objects.requireNonNull(keystoreSecret);
        this.defaultKeyAlias = Objects.requireNonNull(defaultKeyAlias);
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
            certPathValidator = CertPathValidator.getInstance("PKIX");
        } catch (CertificateException | NoSuchAlgorithmException e) {
            // this should never happen, it likely means there's a problem with the JDK security configuration.
            LOG.error("Invalid JDK security configuration.", e);
            throw new RuntimeException(e);
        }
        loadAllCertificates();
    }

    /**
     * For "pubsha256:abc" the lookup string is "abc", which can be an alias or a fingerprint. A
     * missing key id or any other form falls back to the default alias.
     */
    private String determineKeyAlias(String keyId) {
        // We are expecting key IDs in the form of: pubsha256:$aliasName
        if (keyId != null && keyId.startsWith(PREFIX_PUBSHA_256)) {
            return keyId.substring(PREFIX_PUBSHA_256.length());
        }

        return defaultKeyAlias;
    }

    @Override
    protected Key locate(ProtectedHeader header) {
        final List<X509Certificate> x509Chain = header.getX509Chain();
        // If the JWT isn't a License Manager license, it will not have a cert chain.
        if (x509Chain == null) {
            final String keyAlias = determineKeyAlias(header.getKeyId());
            // This is the case for standard Graylog licenses.
            return getKeyByAlias(keyAlias);
        }
        try {
            // License Manager licenses carry an X509 certificate chain which has to be verified before
            // the public key of its leaf certificate is used.
            final X509Certificate lmRootCert = certificates.get(LICENSE_MANAGER_ROOT_ALIAS);
            final TrustAnchor trustAnchor = new TrustAnchor(lmRootCert, null);
            final PKIXParameters params = new PKIXParameters(Collections.singleton(trustAnchor));
            // Certificate Revocation Lists (CRL) is not checked
            params.setRevocationEnabled(false);
            // The first element of the chain must be the leaf, because its public key is the one
            // returned after validation.
            final CertPath certPath = certificateFactory.generateCertPath(x509Chain);
            // Verifies the entire chain against the License Manager root certificate from the bundled keystore.
            certPathValidator.validate(certPath, params);
            // if the certificate chain verifies, returns the leaf certificate public key.
            return x509Chain.get(0).getPublicKey();
        } catch (GeneralSecurityException e) {
            // Verification failed, so return null.
            LOG.warn("Failed to locate certificate", e);
            // Any validation failure yields null instead of an exception.
            return null;
        }
    }

    @VisibleForTesting
    PublicKey getKeyByAlias(String keyAlias) {
        // A blank alias is rejected, and an unknown alias throws rather than returning null.
        Preconditions.checkArgument(StringUtils.isNotBlank(keyAlias), "keyAlias cannot be null or empty");

        final X509Certificate certificate = certificates.get(keyAlias);
        if (certificate != null) {
            return certificate.getPublicKey();
        }

        throw new RuntimeException("Couldn't find Graylog license key alias \"" + keyAlias + "\" in keystore.");
    }

    private void loadAllCertificates() {
        // The keystore is resolved from the classpath, not from the file system.
        final URL url = this.getClass().getClassLoader().getResource(keystorePath);
        Preconditions.checkArgument(url != null, "resource %s not found.", keystorePath);
        try {
            final KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(url.openStream(), keystoreSecret.toCharArray());
            final Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                final Certificate certificate = keyStore.getCertificate(alias);
                // Entries without a certificate, such as secret-key entries, are logged and
                // skipped.
                if (certificate != null) {
                    // Every certificate in the keystore is assumed to be X.509; any other type
                    // would throw ClassCastException.
                    X509Certificate x509Certificate = (X509Certificate) certificate;
                    String fingerprint = getCertificateFingerprint(x509Certificate);
                    certificates.put(fingerprint, x509Certificate);
                    // Also add certificate by alias name
                    certificates.put(alias, x509Certificate);
                } else {
                    LOG.error("Could not find certificate for alias {} from keystore {}", alias, keystorePath);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Couldn't load Graylog license key.", e);
        } catch (IOException e) {
            // the only time when the cause is UnrecoverableKeyException is when
            // the keystore password did not match.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new RuntimeException("Wrong password for the Graylog license keystore", e);
            } else {
                throw new RuntimeException("Unable to load certificates from the Graylog license keystore", e);
            }
        }
    }

    private static String getCertificateFingerprint(X509Certificate certificate) {
        // The fingerprint is a SHA-256 hash over the DER-encoded public key, written as 64
        // lowercase hex characters.
        return Hex.toHexString(sha256DigestOf(certificate.getPublicKey().getEncoded())).toLowerCase(Locale.ROOT);
    }

    private static byte[] sha256DigestOf(byte[] input) {
        SHA256Digest d = new SHA256Digest();
        d.update(input, 0, input.length);
        // SHA-256 gives a 32-byte digest.
        byte[] result = new byte[d.getDigestSize()];
        d.doFinal(result, 0);
        return result;
    }
}
