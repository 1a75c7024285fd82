package org.zennoren.plugins.license;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.LocatorAdapter;
import io.jsonwebtoken.ProtectedHeader;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.zennoren.plugins.license.jwt.JwtLicenseParser;

/**
 * Test licenses, signed with a key pair made for the test run. The parser the tests use is the
 * project's own, with a key locator that knows only this key.
 */
final class TestLicenses {
    static final String KEY_ID = "test-signing-key";
    static final String CLUSTER_ID = "3b0c1a52-7f44-4f0e-9a59-2c1d8e1f6a01";

    private final KeyPair keyPair = newKeyPair();

    static KeyPair newKeyPair() {
        try {
            return KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    JwtLicenseParser parser() {
        return new JwtLicenseParser(new JwtParserProvider(new TestKeyLocator(keyPair.getPublic())).get());
    }

    /** A version 2 (daily) license for the subject and cluster ids, valid from notBefore until expiration. */
    String dailyLicense(String subject, Set<String> clusterIds, ZonedDateTime notBefore, ZonedDateTime expiration) {
        return dailyLicense(keyPair.getPrivate(), JwtParserProvider.LICENSE_ISSUER, subject, clusterIds, notBefore, expiration);
    }

    /** The same license from another issuer, signed with the test key. */
    String dailyLicenseFromIssuer(String issuer, String subject, Set<String> clusterIds, ZonedDateTime notBefore, ZonedDateTime expiration) {
        return dailyLicense(keyPair.getPrivate(), issuer, subject, clusterIds, notBefore, expiration);
    }

    static String dailyLicense(PrivateKey signingKey, String issuer, String subject, Set<String> clusterIds,
                               ZonedDateTime notBefore, ZonedDateTime expiration) {
        return claims(issuer, notBefore, expiration)
                .subject(subject)
                .claim("version", 2)
                .claim("trial", false)
                .claim("/recipient", Map.of("company", "Example Ltd", "name", "Jo Doe", "email", "jo@example.org"))
                .claim("enterprise", Map.of(
                        "cluster_ids", clusterIds,
                        "require_remote_check", false,
                        "allowed_remote_check_failures", 0,
                        "traffic_limit", 5_000_000_000L,
                        "traffic_check_range", "P30D",
                        "allowed_traffic_violations", 5,
                        "expiration_warning_range", "P10D"))
                .signWith(signingKey)
                .compact();
    }

    /** A version 3 (drawdown) license whose entitlements name the licensed products. */
    String drawdownLicense(List<String> products, ZonedDateTime notBefore, ZonedDateTime expiration) {
        return claims(JwtParserProvider.LICENSE_ISSUER, notBefore, expiration)
                .claim("version", 3)
                .claim("entitlements", products.stream()
                        .map(product -> Map.of("name", product, "value", "1", "unit", "bytes"))
                        .toList())
                .signWith(keyPair.getPrivate())
                .compact();
    }

    private static JwtBuilder claims(String issuer, ZonedDateTime notBefore, ZonedDateTime expiration) {
        return Jwts.builder()
                .header().keyId(KEY_ID).and()
                .id(UUID.randomUUID().toString())
                .issuer(issuer)
                .audience().add("Example Ltd").and()
                .issuedAt(Date.from(notBefore.toInstant()))
                .notBefore(Date.from(notBefore.toInstant()))
                .expiration(Date.from(expiration.toInstant()));
    }

    /** Finds the test key for the test key id and no key for anything else. */
    private static final class TestKeyLocator extends LocatorAdapter<Key> {
        private final PublicKey key;

        private TestKeyLocator(PublicKey key) {
            this.key = key;
        }

        @Override
        protected Key locate(ProtectedHeader header) {
            return KEY_ID.equals(header.getKeyId()) ? key : null;
        }
    }
}
