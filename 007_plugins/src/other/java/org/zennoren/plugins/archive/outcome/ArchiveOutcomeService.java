/*
 * Stores archiving outcomes in a fixed-size database collection and turns the outcomes still
 * flagged as active errors into one summary notification. Each save persists the outcome, clears
 * that index's active errors if the outcome succeeded, clears errors that no longer apply to any
 * archived index, and rebuilds the notification in that order. The active_error flag is the state
 * shared by these steps: the cleanup methods set it to false, and the message builders read only
 * documents where it is true.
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
import org.graylog2.indexer.indices.Indices;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.mongojack.DBCursor;
import org.mongojack.DBQuery;
import org.mongojack.DBSort;
import org.mongojack.DBUpdate;
import org.mongojack.internal.update.SingleUpdateOperationValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveOutcomeService extends PaginatedDbService<ArchiveOutcomeDTO> {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveOutcomeService.class);
    public static final String COLLECTION_NAME = "archive_outcomes";
    /**
     * The collection is capped at this many bytes, so the database removes the oldest outcomes
     * once it is full.
     */
    private static final int MAX_COLLECTION_BYTES = 5 * 1024 * 1024; // 5 MB
    private static final int MAX_VISIBLE_FAILURES = 5;
    private final IndexSetRegistry indexSetRegistry;
    private final NotificationService notificationService;
    private final ArchiveConfig archiveConfig;
    private final Indices indices;

    @Inject
    public ArchiveOutcomeService(MongoConnection mongoConnection,
                         MongoJackObjectMapperProvider mapper,
                         IndexSetRegistry indexSetRegistry,
                         NotificationService notificationService,
                         ArchiveConfigProvider archiveConfigProvider,
                         Indices indices) {
        // The capped options are passed when the collection is set up; the index on active_error
        // serves the distinct and stream queries, and the compound index_name plus active_error
        // index serves the per-index find and the clearing update.
        super(mongoConnection, mapper, ArchiveOutcomeDTO.class, COLLECTION_NAME,
             BasicDBObjectBuilder.start()
                .add("capped", true)
                .add("size", MAX_COLLECTION_BYTES)
                .get(), null);
        db.createIndex(new BasicDBObject("active_error", 1));
        db.createIndex(new BasicDBObject("index_name", 1)
               .append("active_error", 1));
        this.indexSetRegistry = indexSetRegistry;
        this.notificationService = notificationService;
        this.archiveConfig = archiveConfigProvider.get();
        this.indices = indices;
    }

    @Override
    public ArchiveOutcomeDTO save(final ArchiveOutcomeDTO dto) {
        // Order matters: the outcome must be stored before consolidating and cleaning, and the
        // notification is rebuilt last so it reflects the errors those steps just cleared.
        final ArchiveOutcomeDTO result = super.save(dto);
        consolidateErrors(result);
        clearDanglingErrors();
        refreshNotification();
        return result;
    }

    public void refreshNotification() {
        // The current summary is marked fixed before any new one is built, so once no messages
        // remain the stale summary does not stay visible.
        notificationService.fixed(Notification.Type.ARCHIVING_SUMMARY);
        final List<String> msgList = activeNotificationMessages(MAX_VISIBLE_FAILURES, archiveConfig.failureThreshold());
        if (!msgList.isEmpty()) {
            notificationService.publishIfFirst(buildNotification(msgList));
        }
    }

    public List<String> activeNotificationMessages(int maxVisibleFailures, int threshold) {
        List<String> msgList = activeNotificationMessages(threshold);
        // With 7 messages and a limit of 5, suppressed is 2, so the first 5 messages are kept and
        // "+ 2 more" is appended, giving 6 entries; at or under the limit the list is returned as
        // is.
        int suppressed = msgList.size() - maxVisibleFailures;
        if (suppressed > 0) {
            msgList = msgList.stream()
                    .limit(maxVisibleFailures)
                    .collect(Collectors.toCollection(LinkedList::new));
            msgList.add(String.format("+ %d more", suppressed));
        }
        return msgList;
    }

    public List<String> activeNotificationMessages(int threshold) {
        // One lookup per distinct index name that has an active error, so each index yields at
        // most one message no matter how many errors it holds.
        final List<String> distinct = db.getDbCollection().distinct("index_name",
                new BasicDBObject("active_error", true));
        final List<String> msgList = new ArrayList<>();
        for (final String indexName : distinct) {
            try (DBCursor<ArchiveOutcomeDTO> cursor = db.find(DBQuery.and(
                    DBQuery.is("index_name", indexName),
                    DBQuery.is("active_error", true)))) {
                final List<ArchiveOutcomeDTO> errors = cursor.sort(DBSort.desc("archive_date")).toArray();
                // Only indexes with at least threshold active errors are reported; with a
                // threshold of 3, an index with 2 active errors produces no message.
                if (errors.size() >= threshold) {
                    // List is sorted in descending order, so only the newest error is shown
                    msgList.add(notificationString(errors.get(0)));
                }
            }
        }
        return msgList;
    }

    public void clearDanglingErrors() {
        // Visits every active error document, so an index with several errors is checked once per
        // document; after the first clear, later updates match nothing.
        streamQuery(DBQuery.is("active_error", true))
            .forEach(dto -> clearDanglingErrors(dto.indexName()));
    }

    /**
     * An error is cleared when its index is unmanaged, belongs to no index set, belongs to a set
     * whose retention strategy is not archiving, or no longer exists; only errors for existing
     * indexes in archive-retained sets survive.
     */
    private void clearDanglingErrors(final String indexName) {
        if (!indexSetRegistry.isManagedIndex(indexName)) {
            LOG.info("Removing error for unmanaged index: {}", indexName);
            clearActiveErrors(indexName);
            return;
        }

        final Optional<IndexSet> indexSet = indexSetRegistry.getForIndex(indexName);
        if (indexSet.isPresent()) {
            IndexSet is = indexSet.get();
            if (!(is.getConfig().retentionStrategy() instanceof ArchiveRetentionStrategyConfig)) {
                LOG.info("Removing obsolete error for index-set no longer being archived: {}", indexName);
                clearActiveErrors(indexName);
                return;
            }
            if (!indices.exists(indexName)) {
                LOG.info("Removing obsolete error for deleted index: {}", indexName);
                clearActiveErrors(indexName);
            }
        } else {
            LOG.info("Removing error for deleted index-set: {}", indexName);
            clearActiveErrors(indexName);
        }
    }

    private Notification buildNotification(final List<String> msgList) {
        final Notification notification = notificationService.buildNow();
        notification.addType(Notification.Type.ARCHIVING_SUMMARY);
        notification.addSeverity(Notification.Severity.NORMAL);
        notification.addDetail("archiveErrors", msgList);
        return notification;
    }

    private String notificationString(final ArchiveOutcomeDTO dto) {
        // Produces "index date message", using the archive date's toString form.
        return String.format("%s %s %s",
                dto.indexName(),
                dto.archiveDate().toString(),
                dto.message());
    }

    private void consolidateErrors(final ArchiveOutcomeDTO dto) {
        // A successful outcome clears all active errors for the index.
        if (dto.outcome() == ArchiveOutcomeDTO.Outcome.SUCCEEDED) {
            clearActiveErrors(dto.indexName());
        }
    }

    /**
     * Setting the flag from true to false keeps each document the same size, which updates to a
     * capped collection require; the documents stay stored and simply stop counting as active
     * errors.
     */
    private void clearActiveErrors(final String indexName) {
        final DBQuery.Query dbQuery = DBQuery.and(
                DBQuery.is("index_name", indexName),
                DBQuery.is("active_error", true));
        db.updateMulti(dbQuery,
                new DBUpdate.Builder().addOperation("$set",
                        "active_error",
                        new SingleUpdateOperationValue(false, false, false)));
    }
}
