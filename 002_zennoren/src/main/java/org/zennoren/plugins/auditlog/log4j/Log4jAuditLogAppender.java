/*
 * Writes audit entries as info events to a Log4j logger under a configured marker. Each entry's
 * fields are placed in the Log4j thread context so that layouts can print them. The injected
 * constructor looks up the logger and marker by their configured names and hands them to the
 * second constructor, which tests can call directly with their own objects. The enabled flag is
 * only reported through enabled(); write() itself does not check it.
 */
package org.zennoren.plugins.auditlog.log4j;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.logging.log4j.CloseableThreadContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.util.Supplier;
import org.zennoren.plugins.auditlog.common.AuditLogEntry;
import org.zennoren.plugins.auditlog.common.AuditLogEntryView;
import org.zennoren.plugins.auditlog.common.AuditLogSigner;
import org.zennoren.plugins.auditlog.common.SigningAuditLogAppender;

@Singleton
public class Log4jAuditLogAppender extends SigningAuditLogAppender {

    private final boolean enabled;
    private final Logger logger;
    private final Marker marker;

    @Inject
    public Log4jAuditLogAppender(@Named("auditlog_log4j_enabled") boolean enabled,
                                 @Named("auditlog_log4j_logger_name") String loggerName,
                                 @Named("auditlog_log4j_marker_name") String markerName,
                                 @Named("auditlog_message_signing_enabled") boolean messageSigningEnabled,
                                 AuditLogSigner auditLogSigner) {
        this(enabled, LogManager.getLogger(loggerName), MarkerManager.getMarker(markerName), messageSigningEnabled, auditLogSigner);
    }

    @VisibleForTesting
    protected Log4jAuditLogAppender(boolean enabled,
                                          Logger logger,
                                          Marker marker,
                                          boolean messageSigningEnabled,
                                          AuditLogSigner auditLogSigner) {
        super(messageSigningEnabled, auditLogSigner);
        this.enabled = enabled;
        // Fails at construction rather than on the first write if no logger or marker is supplied.
        this.logger = Objects.requireNonNull(logger);
        this.marker = Objects.requireNonNull(marker);
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public void write(AuditLogEntry entry) {
        // hmac comes from the signing superclass and is computed before the context opens; a null
        // result means no signature, and the key is then left out.
        final String hmac = hmac(entry);
        // Closing the context removes every key put here, so an entry's fields do not leak into
        // later log events on the same thread.
        try (CloseableThreadContext.Instance ctc = CloseableThreadContext
                .put("timestamp", entry.timestamp().format(DateTimeFormatter.ISO_DATE_TIME))
                .put("status", entry.successStatus().name())
                .put("actor", entry.actor())
                .put("namespace", entry.namespace())
                .put("object", entry.object())
                .put("action", entry.action())
                .put("node_id", entry.nodeId())
                .put("context", MoreObjects.firstNonNull(entry.attributes(), "").toString())) {

            if (hmac != null) {
                // Added to the same open context, so it is removed on close together with the
                // other keys.
                ctc.put("hmac", hmac);
            }
            // The Supplier defers building the message text until Log4j accepts the event; the
            // cast picks the Supplier overload of info.
            logger.info(marker, (Supplier<Object>) () -> entry.actor() + " " + new AuditLogEntryView(entry).message());
        }
    }
}
