package org.zennoren.plugins.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.license.api.DailyLicense;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.jwt.JwtLicenseParser;

/**
 * A license is only read from a token whose signature verifies against a known license key and
 * whose issuer is the license issuer.
 */
class LicenseSignatureTest {
    private static final ZonedDateTime NOW = ZonedDateTime.now(ZoneOffset.UTC);

    private final TestLicenses licenses = new TestLicenses();
    private final JwtLicenseParser parser = licenses.parser();

    @Test
    void readsALicenseSignedWithAKnownKey() {
        final License license = parser.parse(licenses.dailyLicense("/license/enterprise",
                Set.of(TestLicenses.CLUSTER_ID), NOW.minusDays(1), NOW.plusDays(30)));

        assertThat(license).isInstanceOf(DailyLicense.class);
        assertThat(((DailyLicense) license).enterprise().clusterIds()).containsExactly(TestLicenses.CLUSTER_ID);
    }

    @Test
    void refusesTokensThatFailTheirSignature() {
        final String signedByOtherKey = TestLicenses.dailyLicense(TestLicenses.newKeyPair().getPrivate(),
                JwtParserProvider.LICENSE_ISSUER, "/license/enterprise", Set.of(TestLicenses.CLUSTER_ID),
                NOW.minusDays(1), NOW.plusDays(30));
        final String expiredAndSignedByOtherKey = TestLicenses.dailyLicense(TestLicenses.newKeyPair().getPrivate(),
                JwtParserProvider.LICENSE_ISSUER, "/license/enterprise", Set.of(TestLicenses.CLUSTER_ID),
                NOW.minusDays(60), NOW.minusDays(30));
        final String unsigned = Jwts.builder().header().keyId(TestLicenses.KEY_ID).and()
                .issuer(JwtParserProvider.LICENSE_ISSUER).subject("/license/enterprise").compact();

        assertThatThrownBy(() -> parser.parse(signedByOtherKey)).isInstanceOf(JwtException.class);
        assertThatThrownBy(() -> parser.parse(expiredAndSignedByOtherKey)).isInstanceOf(JwtException.class);
        assertThatThrownBy(() -> parser.parse(unsigned)).isInstanceOf(JwtException.class);
    }

    @Test
    void refusesATokenWhoseClaimsWereChangedAfterSigning() {
        final String valid = licenses.dailyLicense("/license/enterprise", Set.of("licensed-cluster"),
                NOW.minusDays(1), NOW.plusDays(30));
        final String[] parts = valid.split("\\.");
        final Base64.Decoder decoder = Base64.getUrlDecoder();
        final String changedPayload = new String(decoder.decode(parts[1]), StandardCharsets.UTF_8)
                .replace("licensed-cluster", TestLicenses.CLUSTER_ID);
        final String tampered = parts[0] + "."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(changedPayload.getBytes(StandardCharsets.UTF_8))
                + "." + parts[2];

        assertThatThrownBy(() -> parser.parse(tampered)).isInstanceOf(JwtException.class);
    }

    @Test
    void refusesATokenFromAnotherIssuer() {
        final String token = licenses.dailyLicenseFromIssuer("Someone Else", "/license/enterprise",
                Set.of(TestLicenses.CLUSTER_ID), NOW.minusDays(1), NOW.plusDays(30));

        assertThatThrownBy(() -> parser.parse(token)).isInstanceOf(JwtException.class);
    }
}
