/*
 * Stores archive outcomes in a capped MongoDB collection and keeps the archiving-summary
 * notification in step with them. Each save runs a fixed sequence: persist the outcome, clear the
 * index's active errors if it succeeded, clear active errors of indices that are no longer
 * archived, then rebuild the notification. refreshNotification always dismisses the current
 * summary first. It republishes the summary only when some index has at least the configured
 * threshold of active errors, showing at most five indices plus a count of the rest. The archive
 * config is read once, in the constructor, so the threshold stays fixed for the life of the
 * service.
 */
package org.zennoren.plugins.archive.outcome;

import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.indexer.retention.strategies.ArchiveRetentionStrategyConfig;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedDbService;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.IndexSetRegistry;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.indexer.retention.RetentionStrategyConfig;
import org.mongojack.DBQuery;
import org.mongojack.DBSort;
import org.mongojack.DBUpdate;
import org.mongojack.internal.update.SingleUpdateOperationValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.plugins.archive.outcome.ArchiveOutcomeDTO.ACTIVE_ERROR;
import static org.zennoren.plugins.archive.outcome.ArchiveOutcomeDTO.ARCHIVE_DATE;
import static org.zennoren.plugins.archive.outcome.ArchiveOutcomeDTO.INDEX_NAME;

public class ArchiveOutcomeService extends PaginatedDbService<ArchiveOutcomeDTO> {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveOutcomeService.class);

    public static final String COLLECTION_NAME = "archive_outcomes";
    /**
     * Size limit in bytes, passed to the base class with capped set to true as collection options;
     * a capped MongoDB collection drops its oldest documents once it is full.
     */
    private static final int MAX_COLLECTION_BYTES = 5 * 1024 * 1024;
    private static final int MAX_VISIBLE_FAILURES = 5;
    private final IndexSetRegistry indexSetRegistry;
    private final NotificationService notificationService;
    private final ArchiveConfig archiveConfig;

    @Inject
    public ArchiveOutcomeService(final MongoConnection mongoConnection,
                                 final MongoJackObjectMapperProvider mapper,
                                 final IndexSetRegistry indexSetRegistry,
                                 final NotificationService notificationService,
                                 final ArchiveConfigProvider archiveConfigProvider) {
        super(mongoConnection, mapper, ArchiveOutcomeDTO.class, COLLECTION_NAME,
                BasicDBObjectBuilder.start()
                        .add("capped", true)
                        .add("size", MAX_COLLECTION_BYTES)
                        .get(), null);
        // The single-field index serves the lookups of all active errors; the compound index
        // serves the per-index queries and updates.
        this.db.createIndex(new BasicDBObject("active_error", 1));
        this.db.createIndex(new BasicDBObject("index_name", 1).append("active_error", 1));
        this.indexSetRegistry = indexSetRegistry;
        this.notificationService = notificationService;
        this.archiveConfig = archiveConfigProvider.get();
    }

    @Override
    public ArchiveOutcomeDTO save(final ArchiveOutcomeDTO dto) {
        // Save current outcome
        final ArchiveOutcomeDTO result = super.save(dto);
        // Clear previous failures of the index if this outcome succeeded
        consolidateErrors(result);
        // Clear errors for indices that are no longer archived
        clearDanglingErrors();

        // Runs after both clean-ups, so the notification reflects entries that were just cleared.
        refreshNotification();

        return result;
    }

    /**
     * Table for notification summary:
     * <ul>
     *     <li>Send summary only if at least one entry in there.</li>
     *     <li>List indices whose active errors reach the failure threshold, limit to five rows.</li>
     * </ul>
     * <p>
     * Compose notification as strings of index name, last failed date, error message.
     * </p>
     */
    public void refreshNotification() {
        // Dismissing first replaces a stale summary; if no index qualifies below, no summary is
        // shown at all.
        notificationService.fixed(Notification.Type.ARCHIVING_SUMMARY);
        final List<String> msgList = activeNotificationMessages(MAX_VISIBLE_FAILURES, archiveConfig.failureThreshold());
        if (!msgList.isEmpty()) {
            notificationService.publishIfFirst(buildNotification(msgList));
        }
    }

    public List<String> activeNotificationMessages(int maxVisibleFailures, final int threshold) {
        List<String> msgList = activeNotificationMessages(threshold);
        // Example: 8 qualifying indices with a limit of 5 keep the first 5 messages and append "+
        // 3 more"; a list of 5 or fewer is returned unchanged.
        final int suppressed = msgList.size() - maxVisibleFailures;
        if (suppressed > 0) {
            msgList = msgList
                    .stream()
                    .limit(maxVisibleFailures)
                    .collect(Collectors.toCollection(LinkedList::new));
            msgList.add(String.format("+ %d more", suppressed));
        }
        return msgList;
    }

    public List<String> activeNotificationMessages(final int threshold) {
        // Distinct names of indices with at least one active error; each one is then queried on
        // its own.
        final List<String> distinct = db.getDbCollection().distinct(INDEX_NAME, new BasicDBObject(ACTIVE_ERROR, true));
        final List<String> msgList = new ArrayList<>();
        for (String indexName : distinct) {
            // Sorted newest first, so errors.get(0) is the most recent failure, and its date and
            // message go into the notification.
            final List<ArchiveOutcomeDTO> errors = db.find(DBQuery.and(DBQuery.is(INDEX_NAME, indexName),
                    DBQuery.is(ACTIVE_ERROR, true))).sort(DBSort.desc(ARCHIVE_DATE)).toArray();
            // The threshold counts active entries per index. With threshold 3, an index with two
            // active failures is left out; a threshold of 0 or less includes every index that has
            // an active error.
            if (errors.size() >= threshold) {
                msgList.add(notificationString(errors.get(0)));
            }
        }
        return msgList;
    }

    /**
     * Set <code>active_error</code> to false on db entries with <code>active_error: true</code> if
     * <ul>
     *     <li>The index is no longer managed</li>
     *     <li>The index set has been deleted</li>
     *     <li>The index set no longer has an archive retention strategy</li>
     * </ul>
     */
    public void clearDanglingErrors() {
        // Each active entry is checked on its own, so an index with several active entries is
        // checked once per entry.
        streamQuery(DBQuery.is(ACTIVE_ERROR, true)).forEach(dto -> {
            if (!indexSetRegistry.isManagedIndex(dto.indexName())) {
                LOG.info("Removing error for unmanaged index: {}", dto.indexName());
                clearActiveErrors(dto.indexName());
            } else {
                // A managed index is cleared only when its index set is gone or no longer uses the
                // archive retention strategy.
                final Optional<IndexSet> indexSet = indexSetRegistry.getForIndex(dto.indexName());
                if (indexSet.isPresent()) {
                    final RetentionStrategyConfig config = indexSet.get().getConfig().retentionStrategy();
                    if (!(config instanceof ArchiveRetentionStrategyConfig)) {
                        LOG.info("Removing obsolete error for index-set no longer being archived: {}", dto.indexName());
                        clearActiveErrors(dto.indexName());
                    }
                } else {
                    LOG.info("Removing error for deleted index-set: {}", dto.indexName());
                    clearActiveErrors(dto.indexName());
                }
            }
        });
    }

    private Notification buildNotification(final List<String> msgList) {
        final Notification notification = notificationService.buildNow();
        notification.addType(Notification.Type.ARCHIVING_SUMMARY);
        notification.addSeverity(Notification.Severity.NORMAL);
        notification.addDetail("archiveErrors", msgList);
        return notification;
    }

    private String notificationString(ArchiveOutcomeDTO dto) {
        // Joins index name, archive date and message with single spaces.
        return String.format("%s %s %s", dto.indexName(), dto.archiveDate().toString(), dto.message());
    }

    private void consolidateErrors(ArchiveOutcomeDTO dto) {
        // Only a success clears earlier failures; failed or cancelled outcomes leave them active.
        if (dto.outcome() == ArchiveOutcomeDTO.Outcome.SUCCEEDED) {
            clearActiveErrors(dto.indexName());
        }
    }

    private void clearActiveErrors(final String indexName) {
        final DBQuery.Query dbQuery = DBQuery.and(DBQuery.is(INDEX_NAME, indexName),
                DBQuery.is(ACTIVE_ERROR, true));
        // Entries are marked inactive rather than deleted, so they stay in the capped collection
        // as history until they are rolled out.
        db.updateMulti(dbQuery, new DBUpdate.Builder().addOperation("$set", ACTIVE_ERROR, new SingleUpdateOperationValue(false, false, false)));
    }
}
