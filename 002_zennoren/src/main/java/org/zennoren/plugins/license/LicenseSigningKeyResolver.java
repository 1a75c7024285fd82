package org.zennoren.plugins.license;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.SigningKeyResolver;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A resolver that finds the public key for verifying the signature of a license JWT. The key is selected via the
 * key id in the JWS header, a key alias claim, or a default alias.
 *
 * The certificates are loaded from a keystore and registered both by alias and by the SHA-256 fingerprint of their public key.
 */
@Singleton
public class LicenseSigningKeyResolver implements SigningKeyResolver {

    private final Logger LOG = LoggerFactory.getLogger(LicenseSigningKeyResolver.class);

    private static final String PREFIX_PUBSHA_256 = "pubsha256:";
    private static final String DEFAULT_KEYSTORE_PATH = "org/zennoren/plugins/license/license-keys.jks";
    private static final String DEFAULT_KEYSTORE_SECRET = "secret";
    private static final String DEFAULT_KEY_ALIAS = "graylog-license-key";
    public static final String KEY_ALIAS_CLAIM_NAME = "keyAlias";

    private final String keystorePath;
    private final String keystoreSecret;
    private final String defaultKeyAlias;
    /**
     * Each certificate is stored twice, under the lowercase hex SHA-256 of its public key and
     * under its keystore alias. The map is filled only in the constructor.
     */
    private final Map<String, X509Certificate> certificates;

    public LicenseSigningKeyResolver() {
        this(DEFAULT_KEYSTORE_PATH, DEFAULT_KEYSTORE_SECRET, DEFAULT_KEY_ALIAS);
    }

    @VisibleForTesting
    LicenseSigningKeyResolver(String keystorePath, String keystoreSecret, String defaultKeyAlias) {
        this.certificates = new HashMap<>();
        this.keystorePath = Objects.requireNonNull(keystorePath);
        this.keystoreSecret = Objects.requireNonNull(keystoreSecret);
        this.defaultKeyAlias = Objects.requireNonNull(defaultKeyAlias);

        loadAllCertificates();
    }

    /**
     * Returns the key to validate the signature for the given JWS header and claims.
     *
     * @param header the JWS header that specifies the algorithm or entity that performed the cryptographic digital signature or MAC computation.
     * @param claims the parsed JWT claims set for the JWT being verified
     * @return the key to validate the signature for the given JWS header
     */
    @Override
    public Key resolveSigningKey(final JwsHeader header, final Claims claims) {
        // Precedence: with no key id, use the keyAlias claim, else the default alias. A
        // "pubsha256:" key id gives a fingerprint. Any other key id means the default alias, and
        // the claim is ignored whenever a key id is present.
        final String keyId = header.getKeyId();
        final String keyAlias;
        if (keyId == null) {
            // We didn't receive the full fingerprint in the header, check the claims for the key alias hint
            keyAlias = Optional.ofNullable(claims.get(KEY_ALIAS_CLAIM_NAME))
                    .map(String::valueOf)
                    .orElse(defaultKeyAlias);
        } else if (keyId.startsWith(PREFIX_PUBSHA_256)) {
            // We found the full SHA-256 fingerprint of the public key and will use it as an identifier
            keyAlias = keyId.substring(PREFIX_PUBSHA_256.length());
        } else {
            // We don't know how to handle this format and will use the default key
            keyAlias = defaultKeyAlias;
        }
        // Fingerprint lookup is case-sensitive against lowercase hex keys, so an uppercase
        // fingerprint finds nothing.
        return getKeyByAlias(keyAlias);
    }

    /**
     * Just throws a {@link UnsupportedOperationException}.
     */
    @Override
    public Key resolveSigningKey(final JwsHeader header, final byte[] plaintext) {
        throw new UnsupportedOperationException("Resolving the signing key via plaintext is not implemented.");
    }

    @VisibleForTesting
    PublicKey getKeyByAlias(final String keyAlias) {
        // A bare "pubsha256:" key id yields an empty alias and fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(keyAlias), "keyAlias cannot be null or empty");

        final X509Certificate certificate = certificates.get(keyAlias);

        if (certificate != null) {
            return certificate.getPublicKey();
        }

        // An unknown alias or fingerprint throws instead of returning null, so verification cannot
        // proceed without a key.
        throw new RuntimeException("Couldn't find Graylog license key alias \"" + keyAlias + "\" in keystore.");
    }

    private void loadAllCertificates() {
        // The keystore path is a classpath resource, not a file system path.
        final URL url = this.getClass().getClassLoader().getResource(keystorePath);
        Preconditions.checkArgument(url != null, "resource %s not found.", keystorePath);
        try {
            final KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(url.openStream(), keystoreSecret.toCharArray());
            final Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                final Certificate certificate = keyStore.getCertificate(alias);
                if (certificate != null) {
                    // Non-X.509 certificates would throw ClassCastException here and abort
                    // loading.
                    final X509Certificate x509Certificate = (X509Certificate) certificate;
                    final String fingerprint = getCertificateFingerprint(x509Certificate);
                    // Add certificate by fingerprint and fallback to the alias
                    certificates.put(fingerprint, x509Certificate);
                    // The alias entry is written after the fingerprint, so it wins if an alias
                    // string equals another certificate's fingerprint.
                    certificates.put(alias, x509Certificate);
                } else {
                    LOG.error("Could not find certificate for alias {} from keystore {}", alias, keystorePath);
                }
            }

        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Couldn't load Graylog license key.", e);
        } catch (IOException e) {
            // KeyStore.load reports a wrong password as an IOException whose cause is
            // UnrecoverableKeyException.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new RuntimeException("Wrong password for the Graylog license keystore", e);
            } else {
                throw new RuntimeException("Unable to load certificates from the Graylog license keystore", e);
            }
        }
    }

    private static String getCertificateFingerprint(final X509Certificate certificate) {
        // A SHA-256 digest is 32 bytes, so fingerprints are always 64 lowercase hex characters.
        return Hex.toHexString(sha256DigestOf(certificate.getPublicKey().getEncoded())).toLowerCase(Locale.ROOT);
    }

    private static byte[] sha256DigestOf(final byte[] input) {
        final SHA256Digest d = new SHA256Digest();
        d.update(input, 0, input.length);
        final byte[] result = new byte[d.getDigestSize()];
        d.doFinal(result, 0);
        return result;
    }

}
