/*
 * Writes each audit log entry as one BSON document into the configured collection, together with
 * its rendered message and, when the inherited hmac gives one, a signature. The timestamp field is
 * shared with MongoAuditLogPeriodical, which indexes it and deletes old entries by it, and with
 * the REST resource, which sorts by it.
 */
package org.zennoren.plugins.auditlog.mongodb;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.Date;

import org.bson.Document;
import org.zennoren.plugins.auditlog.common.AuditLogEntry;
import org.zennoren.plugins.auditlog.common.AuditLogEntryView;
import org.zennoren.plugins.auditlog.common.AuditLogSigner;
import org.zennoren.plugins.auditlog.common.SigningAuditLogAppender;
import org.graylog2.database.MongoConnection;

/**
 * Stores each entry as a document of the audit log collection, with its rendered message.
 */
@Singleton
public class MongoAuditLogAppender extends SigningAuditLogAppender {
    /**
     * The periodical's index and deletion filter and the REST resource's sort all read this key,
     * so changing it affects all three.
     */
    public static final String FIELD_TIMESTAMP = "timestamp";

    private final boolean enabled;
    private final MongoCollection<Document> collection;

    @Inject
    public MongoAuditLogAppender(@Named("auditlog_mongodb_enabled") boolean enabled,
                                 @Named("auditlog_mongodb_collection_name") String collectionName,
                                 @Named("auditlog_message_signing_enabled") boolean messageSigningEnabled,
                                 AuditLogSigner auditLogSigner,
                                 MongoConnection mongoConnection) {
        super(messageSigningEnabled, auditLogSigner);
        this.enabled = enabled;
        // The collection is looked up once, at construction, from the configured name.
        this.collection = mongoConnection.getMongoDatabase().getCollection(collectionName);
    }

    @Override
    public boolean enabled() {
        // Reports the setting only; write itself does not check it.
        return enabled;
    }

    @Override
    public void write(AuditLogEntry entry) {
        // Storing a Date makes the field a BSON date, so the "lt" deletion filter and the
        // newest-first sort compare it as time. The status is stored as the enum name, "SUCCESS"
        // or "FAILURE", and attributes become a nested document.
        final Document document = new Document(FIELD_TIMESTAMP, Date.from(entry.timestamp().toInstant()))
                .append("status", entry.successStatus().name())
                .append("actor", entry.actor())
                .append("namespace", entry.namespace())
                .append("object", entry.object())
                .append("action", entry.action())
                .append("message", new AuditLogEntryView(entry).message())
                .append("node_id", entry.nodeId())
                .append("attributes", new Document(entry.attributes()));
        // Unsigned entries get no "hmac" field at all, rather than a null value.
        final String hmac = hmac(entry);
        if (hmac != null) {
            document.append("hmac", hmac);
        }
        collection.insertOne(document);
    }
}
