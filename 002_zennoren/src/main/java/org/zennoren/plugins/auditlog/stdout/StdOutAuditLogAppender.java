/*
 * Prints audit entries to the process's standard output, one println per entry, when
 * auditlog_stdout_enabled is set. The signing flag and signer go to the SigningAuditLogAppender
 * base, and write asks the base for the hmac of each entry.
 */
package org.zennoren.plugins.auditlog.stdout;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.PrintStream;
import java.time.format.DateTimeFormatter;

import org.zennoren.plugins.auditlog.common.AuditLogEntry;
import org.zennoren.plugins.auditlog.common.AuditLogEntryView;
import org.zennoren.plugins.auditlog.common.AuditLogSigner;
import org.zennoren.plugins.auditlog.common.SigningAuditLogAppender;

/**
 * Prints each entry as one line to standard output: time, status, actor, message and, when
 * signing is on, the signature.
 */
@Singleton
public class StdOutAuditLogAppender extends SigningAuditLogAppender {
    private final boolean enabled;
    private final PrintStream out;

    @Inject
    public StdOutAuditLogAppender(@Named("auditlog_stdout_enabled") boolean enabled,
                                  @Named("auditlog_message_signing_enabled") boolean messageSigningEnabled,
                                  AuditLogSigner auditLogSigner) {
        super(messageSigningEnabled, auditLogSigner);
        this.enabled = enabled;
        // Captured once at construction, so a later System.setOut does not redirect this appender.
        this.out = System.out;
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public void write(AuditLogEntry entry) {
        final String hmac = hmac(entry);
        // Fields are joined by single spaces: ISO date-time, success status, actor, then the
        // rendered message. " hmac=<value>" is appended only when hmac is not null.
        out.println(entry.timestamp().format(DateTimeFormatter.ISO_DATE_TIME) + " " + entry.successStatus()
                + " " + entry.actor() + " " + new AuditLogEntryView(entry).message()
                + (hmac == null ? "" : " hmac=" + hmac));
    }
}
