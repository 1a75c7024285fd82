package org.zennoren.plugins.license.jwt;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ClaimJwtException;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.PrematureJwtException;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.zennoren.plugins.license.api.ActivationTokenClaims;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseClaims;
import org.zennoren.plugins.license.api.LicenseDrawdown;
import org.zennoren.plugins.license.api.LicenseObjectMapper;
import org.zennoren.plugins.license.mongo.LicenseDto;

/**
 * Turns signed license tokens into licenses. Every token goes through the license JWT parser, so
 * its signature and issuer are checked before any claim is read. A token whose validity window is
 * over or not yet open is still read after its signature has been checked: whether such a license
 * counts is decided by the license checker, which also has to list expired and queued licenses.
 */
@Singleton
public class JwtLicenseParser {
    private final JwtParser jwtParser;
    private final ObjectMapper objectMapper;

    @Inject
    public JwtLicenseParser(JwtParser jwtParser) {
        this.jwtParser = Objects.requireNonNull(jwtParser);
        this.objectMapper = LicenseObjectMapper.get();
    }

    /**
     * Verifies the token and returns its claims. Signature, format and issuer errors are thrown as
     * JwtException.
     */
    public Claims parseToken(String token) {
        try {
            return jwtParser.parseSignedClaims(token).getPayload();
        } catch (ExpiredJwtException | PrematureJwtException e) {
            // The parser checks the time window only after the signature, so these claims are
            // verified.
            return ((ClaimJwtException) e).getClaims();
        }
    }

    public License parse(String token) {
        final LicenseClaims claims = objectMapper.convertValue(claimsMap(parseToken(token)), LicenseClaims.class);
        return License.fromClaims(claims);
    }

    /**
     * A stored drawdown license gets the contract it was checked out for.
     */
    public License parse(LicenseDto licenseDto) {
        final License license = parse(licenseDto.license());
        if (license instanceof LicenseDrawdown drawdown && licenseDto.contractId() != null) {
            return drawdown.toBuilder().contractId(licenseDto.contractId()).build();
        }
        return license;
    }

    public ActivationTokenClaims parseActivationToken(String token) {
        return objectMapper.convertValue(claimsMap(parseToken(token)), ActivationTokenClaims.class);
    }

    /**
     * The JWT library hands out the time claims as dates; the claims classes read them as seconds
     * since the epoch, as they stand in the token.
     */
    private static Map<String, Object> claimsMap(Claims claims) {
        final Map<String, Object> map = new LinkedHashMap<>(claims);
        for (String name : new String[]{Claims.ISSUED_AT, Claims.EXPIRATION, Claims.NOT_BEFORE}) {
            if (map.get(name) instanceof Date date) {
                map.put(name, date.toInstant().getEpochSecond());
            }
        }
        return map;
    }
}
