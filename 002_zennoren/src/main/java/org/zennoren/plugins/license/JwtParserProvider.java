package org.zennoren.plugins.license;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.Locator;

import java.security.Key;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Each call yields a parser that checks signatures against the key the injected license signing
 * key locator finds and rejects tokens with a different issuer.
 */
public class JwtParserProvider implements Provider<JwtParser> {
    public static final String LICENSE_ISSUER = "Graylog, Inc.";

    private final Locator<Key> licenseKeyLocator;

    @Inject
    public JwtParserProvider(@LicenseSigningKey Locator<Key> licenseKeyLocator) {
        this.licenseKeyLocator = Objects.requireNonNull(licenseKeyLocator);
    }

    @Override
    public JwtParser get() {
        return Jwts.parser()
                .keyLocator(licenseKeyLocator)
                .requireIssuer(LICENSE_ISSUER)
                .build();
    }
}
