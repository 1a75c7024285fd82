/*
 * Periodical task for the MongoDB audit log collection. initialize creates a descending index on
 * the timestamp before the first run. Each run then deletes the entries older than the retention,
 * or does nothing when the retention is zero. The overrides at the end tell the scheduler where,
 * when and how often the task runs.
 */
package org.zennoren.plugins.auditlog.mongodb;

import com.github.joschi.jadconfig.util.Duration;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Instant;
import java.util.Date;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.periodical.Periodical;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the MongoDB audit log in shape: indexes the entries by time and, when a retention is set,
 * deletes the entries older than it.
 */
public class MongoAuditLogPeriodical extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(MongoAuditLogPeriodical.class);

    private final boolean enabled;
    private final Duration keepEntries;
    private final MongoCollection<Document> collection;

    @Inject
    public MongoAuditLogPeriodical(@Named("auditlog_mongodb_enabled") boolean enabled,
                                   @Named("auditlog_mongodb_collection_name") String collectionName,
                                   @Named("auditlog_mongodb_keep_entries") Duration keepEntries,
                                   MongoConnection mongoConnection) {
        this.enabled = enabled;
        this.keepEntries = keepEntries;
        this.collection = mongoConnection.getMongoDatabase().getCollection(collectionName);
    }

    @Override
    public void initialize() {
        // The one index serves both the "lt" filter here and the newest-first sort in
        // AuditLogEntriesResource.
        collection.createIndex(Indexes.descending(MongoAuditLogAppender.FIELD_TIMESTAMP));
    }

    @Override
    public void doRun() {
        // A zero or negative retention deletes nothing.
        if (keepEntries.toMilliseconds() <= 0) {
            return;
        }
        // With a retention of one day (86,400,000 ms), the cutoff is now minus that. Because the
        // filter is "lt", only entries strictly before the cutoff are deleted.
        final Date oldest = Date.from(Instant.now().minusMillis(keepEntries.toMilliseconds()));
        final long deleted = collection.deleteMany(Filters.lt(MongoAuditLogAppender.FIELD_TIMESTAMP, oldest)).getDeletedCount();
        if (deleted > 0) {
            // Logs only when something was removed.
            LOG.debug("Deleted {} audit log entries older than {}", deleted, oldest);
        }
    }

    @Override
    public boolean runsForever() {
        return false;
    }

    @Override
    public boolean stopOnGracefulShutdown() {
        return true;
    }

    @Override
    public boolean masterOnly() {
        // Together with startOnThisNode, this limits the task to the master node and to setups
        // where the MongoDB appender is enabled.
        return true;
    }

    @Override
    public boolean startOnThisNode() {
        return enabled;
    }

    @Override
    public boolean isDaemon() {
        return true;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 0;
    }

    @Override
    public int getPeriodSeconds() {
        // Runs once an hour, with the first run at start-up because the initial delay is 0.
        // Entries can therefore stay up to about an hour past their retention.
        return 3600;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
