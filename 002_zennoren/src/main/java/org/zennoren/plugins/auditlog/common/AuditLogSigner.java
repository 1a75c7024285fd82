package org.zennoren.plugins.auditlog.common;

import com.google.common.io.BaseEncoding;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.format.DateTimeFormatter;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs audit log entries with an HMAC-SHA256 keyed with the server's password secret, so that a
 * changed entry no longer matches its signature.
 */
@Singleton
public class AuditLogSigner {
    private static final String ALGORITHM = "HmacSHA256";

    private final SecretKeySpec key;

    @Inject
    public AuditLogSigner(@Named("password_secret") String passwordSecret) {
        this.key = new SecretKeySpec(passwordSecret.getBytes(StandardCharsets.UTF_8), ALGORITHM);
    }

    /** The hex HMAC of the entry's fields, attributes in key order. */
    public String sign(AuditLogEntry entry) {
        final String content = String.join("|",
                entry.timestamp().format(DateTimeFormatter.ISO_DATE_TIME),
                entry.successStatus().name(),
                entry.actor(),
                entry.namespace(),
                entry.object(),
                entry.action(),
                entry.messageTemplate(),
                entry.nodeId(),
                new TreeMap<>(entry.attributes()).toString());
        try {
            final Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);
            return BaseEncoding.base16().lowerCase().encode(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException("Unable to sign audit log entry", e);
        }
    }
}
