package org.zennoren.plugins.license;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;

import java.security.PublicKey;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Each call yields a parser that checks signatures against the injected license key and rejects
 * tokens with a different issuer.
 */
public class JwtParserProvider implements Provider<JwtParser> {
    private final PublicKey licenseKey;

    @Inject
    public JwtParserProvider(@LicenseKey PublicKey licenseKey) {
        this.licenseKey = Objects.requireNonNull(licenseKey);
    }

    @Override
    public JwtParser get() {
        return Jwts.parser()
                .setSigningKey(licenseKey)
                .requireIssuer("Graylog, Inc.");
    }
}
