/*
 * Reads a public key from a JKS keystore on the classpath each time get is called. It locates the
 * resource, loads it with the configured password, and returns the public key of the certificate
 * under the alias. The protected constructor lets tests supply another resource, password and
 * alias.
 */
package org.zennoren.plugins.license;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Objects;

import javax.inject.Provider;

public class LicenseKeyProvider implements Provider<PublicKey> {
    private final String resourcePath;
    private final String password;
    private final String alias;

    public LicenseKeyProvider() {
        this("org/zennoren/plugins/license/license-keys.jks", "secret", "graylog-license-key");
    }

    @VisibleForTesting
    protected LicenseKeyProvider(String resourcePath, String password, String alias) {
        this.resourcePath = Objects.requireNonNull(resourcePath);
        this.password = Objects.requireNonNull(password);
        this.alias = Objects.requireNonNull(alias);
    }

    @Override
    public PublicKey get() {
        final URL url = this.getClass().getClassLoader().getResource(resourcePath);
        // A missing resource fails with IllegalArgumentException before any keystore work.
        Preconditions.checkArgument(url != null, "resource %s not found.", resourcePath);
        try {
            final KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(url.openStream(), password.toCharArray());
            // getCertificate returns null for an unknown alias, which is turned here into a
            // NullPointerException with a message.
            final Certificate certificate = Objects.requireNonNull(keyStore.getCertificate(alias), "Couldn't find Graylog license key in keystore.");
            return certificate.getPublicKey();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Couldn't load Graylog license key.", e);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load find keystore with Graylog license key.", e);
        }
    }
}
