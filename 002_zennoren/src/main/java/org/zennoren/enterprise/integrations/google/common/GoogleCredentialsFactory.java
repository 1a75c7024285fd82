/*
 * Builds Google service-account credentials from one of two sources: an encrypted, Base64-encoded
 * key held in configuration, or a key file on disk. forPathOrKey reads a JSON service-account key
 * and returns the credentials the Google library builds from it. forP12PathOrKey loads a PKCS12
 * private key and assembles the credentials itself, with a fixed read-only audit-reports scope and
 * the token server given through setTokenServerUri. Both methods reject a configuration with both
 * sources or with neither before reading anything. The token server URI is the only mutable state
 * and is read on each P12 call.
 */
package org.zennoren.enterprise.integrations.google.common;

import com.google.api.client.util.SecurityUtils;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Collections;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;

/**
 * Provides methods to fetch the proper Google credentials.
 */
public class GoogleCredentialsFactory {

    /**
     * Serves as both the keystore password and the private-key password when the PKCS12 key is
     * opened.
     */
    private static final String KEYSTORE_PASSWORD = "notasecret";
    /**
     * Alias under which the private key is looked up inside the PKCS12 keystore.
     */
    private static final String KEY_ALIAS = "privatekey";

    /** The setting that points the P12 credentials at another token server; Google's by default. */
    public static final String TOKEN_URL_SETTING = "google_token_url";

    private final EncryptedValueService encryptedValueService;
    private URI tokenServerUri;

    @Inject
    public GoogleCredentialsFactory(EncryptedValueService encryptedValueService) {
        this.encryptedValueService = encryptedValueService;
    }

    /**
     * Optional injection: with no binding for the setting Guice never calls this, so
     * tokenServerUri stays null.
     */
    @com.google.inject.Inject(optional = true)
    void setTokenServerUri(@Named(TOKEN_URL_SETTING) String tokenUrl) {
        // Null or blank input maps to null; otherwise surrounding whitespace is trimmed before
        // parsing, and a malformed value makes URI.create throw IllegalArgumentException.
        this.tokenServerUri = tokenUrl == null || tokenUrl.isBlank() ? null : URI.create(tokenUrl.trim());
    }

    public GoogleCredentials forPathOrKey(@Nullable String path, @Nullable EncryptedValue serviceAccountKey) throws IOException {
        // Checked first so an ambiguous configuration fails before any decryption or file access
        // happens.
        if (StringUtils.isNotBlank(path) && serviceAccountKey != null && serviceAccountKey.isSet()) {
            throw new IllegalArgumentException("Both a path to a file containing the service account key (deprecated), and the key JSON itself were configured for the input. Please check your configuration.");
        }

        final GoogleCredentials credentials;
        if (serviceAccountKey != null && serviceAccountKey.isSet()) {
            // The decrypted value is Base64 text of the key JSON; invalid Base64 makes the decoder
            // throw IllegalArgumentException.
            final byte[] key = Base64.getDecoder().decode(encryptedValueService.decrypt(serviceAccountKey));
            credentials = ServiceAccountCredentials.fromStream(new ByteArrayInputStream(key));
        } else if (StringUtils.isNotBlank(path)) {
            credentials = ServiceAccountCredentials.fromStream(new FileInputStream(path));
        } else {
            throw new IllegalArgumentException("Either a path to a key file, or the key itself need to be provided.");
        }

        return credentials;
    }

    /**
     * accountId becomes the client email and accountUser the user the credentials act as; the
     * result carries only the read-only audit-reports scope.
     */
    public GoogleCredentials forP12PathOrKey(String accountId, String accountUser, String clientId, @Nullable String path,
                                             @Nullable EncryptedValue serviceAccountKey) throws Exception {
        if (StringUtils.isNotBlank(path) && serviceAccountKey != null && serviceAccountKey.isSet()) {
            throw new IllegalArgumentException("Both a path to a file containing the service account key (deprecated), and the P12 key itself were configured for the input. Please check your configuration.");
        }

        final InputStream keyStream;
        if (serviceAccountKey != null && serviceAccountKey.isSet()) {
            final byte[] key = Base64.getDecoder().decode(encryptedValueService.decrypt(serviceAccountKey));
            keyStream = new ByteArrayInputStream(key);
        } else if (StringUtils.isNotBlank(path)) {
            keyStream = new FileInputStream(path);
        } else {
            throw new IllegalArgumentException("Either a path to a key file, or the key itself need to be provided.");
        }

        // Reads the PKCS12 stream and extracts the key stored under KEY_ALIAS, using
        // KEYSTORE_PASSWORD for both the store and the key.
        PrivateKey privateKey = SecurityUtils.loadPrivateKeyFromKeyStore(SecurityUtils.getPkcs12KeyStore(), keyStream,
                KEYSTORE_PASSWORD, KEY_ALIAS, KEYSTORE_PASSWORD);
        return ServiceAccountCredentials.newBuilder()
                .setClientEmail(accountId)
                .setPrivateKey(privateKey)
                .setServiceAccountUser(accountUser)
                .setClientId(clientId)
                .setTokenServerUri(tokenServerUri)
                .setScopes(Collections.singleton("https://www.googleapis.com/auth/admin.reports.audit.readonly"))
                .build();
    }
}
