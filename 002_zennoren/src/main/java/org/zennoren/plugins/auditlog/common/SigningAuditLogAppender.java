package org.zennoren.plugins.auditlog.common;

import javax.annotation.Nullable;

import org.zennoren.plugins.auditlog.AuditLogAppender;

/**
 * An appender that adds the entry's signature when message signing is enabled.
 */
public abstract class SigningAuditLogAppender implements AuditLogAppender {
    private final boolean messageSigningEnabled;
    private final AuditLogSigner auditLogSigner;

    protected SigningAuditLogAppender(boolean messageSigningEnabled, AuditLogSigner auditLogSigner) {
        this.messageSigningEnabled = messageSigningEnabled;
        this.auditLogSigner = auditLogSigner;
    }

    /** The entry's signature, or null when signing is off. */
    @Nullable
    protected String hmac(AuditLogEntry entry) {
        return messageSigningEnabled ? auditLogSigner.sign(entry) : null;
    }
}
