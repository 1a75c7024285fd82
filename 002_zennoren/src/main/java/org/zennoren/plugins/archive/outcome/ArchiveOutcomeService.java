package org.zennoren.plugins.archive.outcome;

import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.indexer.retention.strategies.ArchiveRetentionStrategyConfig;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.registry.IndexSetRegistry;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.plugins.archive.outcome.ArchiveOutcomeDTO.ACTIVE_ERROR;
import static org.zennoren.plugins.archive.outcome.ArchiveOutcomeDTO.ARCHIVE_DATE;
import static org.zennoren.plugins.archive.outcome.ArchiveOutcomeDTO.INDEX_NAME;

/**
 * This service uses a capped collection to store the most recent errors that occurred during the archiving of an index. The
 * intent of this implementation is to avoid the accumulation of a lot of historical error occurrences that could have
 * resulted from a failure condition that was since resolved.
 *
 * The max size is assumed to be enough space to hold several active errors, but not an overly large number. If this
 * assumption is not true, there is a risk of losing active error data while processing individual archive jobs.
 *
 * Only active errors (those that occurred more recently than the most recent success) are converted to notifications.
 * Successful archiving jobs result in the previous errors being marked as "not active". The corresponding notification
 * message lists no more than 5 failure messages.
 *
 * Here are the steps for converting a failure (or series of failures) into a summary notification:
 *
 *  1. Each time a new outcome entry is saved, method 'refreshNotification()' is called.
 *  2. Failure events are grouped by 'index name'.
 *  3. The most recent error is determined for each group.
 *  4. The resulting list of notifications is limited to a maximum length.
 */
public class ArchiveOutcomeService {

    private static final Logger LOG = LoggerFactory.getLogger(ArchiveOutcomeService.class);

    public static final String COLLECTION_NAME = "archive_outcomes";

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Once the capped collection reaches this size, MongoDB
     * drops the oldest outcomes to make room.
     */
    private static final int MAX_COLLECTION_BYTES = 5 * 1024 * 1024;
    private static final int MAX_VISIBLE_FAILURES = 5;

    private final MongoCollection<ArchiveOutcomeDTO> collection;
    private final MongoUtils<ArchiveOutcomeDTO> mongoUtils;

    private final IndexSetRegistry indexSetRegistry;
    private final NotificationService notificationService;
    private final ArchiveConfig archiveConfig;
    private final Indices indices;

    @Inject
    public ArchiveOutcomeService(MongoCollections mongoCollections, MongoConnection mongoConnection, IndexSetRegistry indexSetRegistry, NotificationService notificationService, ArchiveConfigProvider archiveConfigProvider, Indices indices) {
        var mongodb = mongoConnection.getMongoDatabase();
        // The collection is created only if it is absent. An existing collection keeps whatever
        // options it already has, capped or not.
        if (!mongodb.listCollectionNames().into(new HashSet<>()).contains(COLLECTION_NAME)) {
            mongodb.createCollection(COLLECTION_NAME, new CreateCollectionOptions()
                    .capped(true)
                    .sizeInBytes(MAX_COLLECTION_BYTES));
        }
        collection = mongoCollections.collection(COLLECTION_NAME, ArchiveOutcomeDTO.class);
        mongoUtils = mongoCollections.utils(collection);

        // These indexes back the filters below: active_error alone, and index_name combined with
        // active_error.
        collection.createIndex(Indexes.ascending(ACTIVE_ERROR));
        collection.createIndex(Indexes.ascending(INDEX_NAME, ACTIVE_ERROR));

        this.indexSetRegistry = indexSetRegistry;
        this.notificationService = notificationService;
        // The config is read once here, so a later change to the failure threshold is not seen by
        // this instance.
        this.archiveConfig = archiveConfigProvider.get();
        this.indices = indices;
    }

    /**
     * The order matters. A success clears its index's errors first, then errors for gone or
     * unarchived indexes are cleared, and only then is the notification rebuilt, so the summary
     * reflects both cleanups.
     */
    public ArchiveOutcomeDTO save(ArchiveOutcomeDTO dto) {
        var result = mongoUtils.save(dto);
        consolidateErrors(result);
        clearDanglingErrors();
        refreshNotification();

        return result;
    }

    public void refreshNotification() {
        // The old summary is always removed first. If no index reaches the threshold, no summary
        // remains.
        notificationService.fixed(Notification.Type.ARCHIVING_SUMMARY);

        var msgList = activeNotificationMessages(MAX_VISIBLE_FAILURES, archiveConfig.failureThreshold());
        if (!msgList.isEmpty()) {
            notificationService.publishIfFirst(buildNotification(msgList));
        }
    }

    public long countActiveFailures(String indexName) {
        return collection.countDocuments(Filters.and(Filters.eq(INDEX_NAME, indexName), Filters.eq(ACTIVE_ERROR, true)));
    }

    public Optional<DateTime> getLatestActiveFailureDate(String indexName) {
        var latest = collection.find(Filters.and(Filters.eq(INDEX_NAME, indexName), Filters.eq(ACTIVE_ERROR, true)))
                .sort(Sorts.descending(ARCHIVE_DATE))
                .first();

        return Optional.ofNullable(latest).map(ArchiveOutcomeDTO::archiveDate);
    }

    /**
     * Caps the list at maxVisibleFailures and appends a count of the rest. For example, 8 messages
     * with a cap of 5 give the first 5 plus "+ 3 more", 6 entries in all. At or under the cap, the
     * list is returned unchanged.
     */
    public List<String> activeNotificationMessages(int maxVisibleFailures, int threshold) {
        var msgList = activeNotificationMessages(threshold);

        // Show a limited total number of messages and summarize the rest
        var suppressed = msgList.size() - maxVisibleFailures;
        if (suppressed > 0) {
            msgList = msgList.stream()
                    .limit(maxVisibleFailures)
                    .collect(Collectors.toCollection(LinkedList::new));
            msgList.add(StringUtils.f("+ %d more", suppressed));
        }
        return msgList;
    }

    /**
     * Returns one line per index that has at least threshold active errors, built from its newest
     * error. A threshold of 1 or less includes every index with any active error. The order
     * follows the distinct() result.
     */
    public List<String> activeNotificationMessages(int threshold) {
        var distinct = collection.distinct(INDEX_NAME, Filters.eq(ACTIVE_ERROR, true), String.class);
        var msgList = new ArrayList<String>();
        for (var indexName : distinct) {
            var errors = collection.find(Filters.and(Filters.eq(INDEX_NAME, indexName), Filters.eq(ACTIVE_ERROR, true)))
                    .sort(Sorts.descending(ARCHIVE_DATE))
                    .into(new ArrayList<>());
            // Every error is loaded just to count it. Only errors.get(0), the newest by
            // archive_date, is shown.
            if (errors.size() >= threshold) {
                msgList.add(notificationString(errors.get(0)));
            }
        }
        return msgList;
    }

    public void clearDanglingErrors() {
        // Runs once per active error document, so an index with several active errors is checked
        // several times. Repeated clearing only sets the same flag again.
        collection.find(Filters.eq(ACTIVE_ERROR, true)).forEach(dto -> clearDanglingErrors(dto.indexName()));
    }

    /**
     * Here are the rules:
     * - someError(indexName) is orphaned if indexName is not part of any known index-set.
     * - someError(indexName) is obsolete if indexName is part of a known index-set, but that index-set is not configured for archiving either through data tiering or retention.
     * - someError(indexName) is obsolete if indexName is part of an existing, archive-enabled index-set, but no index of that name exists.
     * @param indexName the index whose active errors are checked
     */
    private void clearDanglingErrors(String indexName) {
        if (!indexSetRegistry.isManagedIndex(indexName)) {
            // this is an error on an index that is no longer part of a known index-set
            LOG.info("Removing error for unmanaged index: {}", indexName);
            clearActiveErrors(indexName);
        } else {
            var indexSet = indexSetRegistry.getForIndex(indexName);
            if (indexSet.isPresent()) {

                if (isNotArchived(indexSet.get())) {
                    // this is an error on an index that is part of an index-set that is not archived
                    LOG.info("Removing obsolete error for index-set no longer being archived: {}", indexName);
                    clearActiveErrors(indexName);
                } else if (!indices.exists(indexName)) {
                    // once the index is deleted, clear associated errors
                    LOG.info("Removing obsolete error for deleted index: {}", indexName);
                    clearActiveErrors(indexName);
                }
            } else {
                // this is an error on an index-set that no longer exists
                LOG.info("Removing error for deleted index-set: {}", indexName);
                clearActiveErrors(indexName);
            }
        }
    }

    /**
     * An index set counts as archived in two cases: it has no data tiering and its retention is
     * ArchiveRetentionStrategyConfig, or it uses hot-warm tiering with archiveBeforeDeletion. Any
     * other tiering type counts as not archived.
     */
    private boolean isNotArchived(IndexSet indexSet) {
        var dataTieringConfig = indexSet.getConfig().dataTieringConfig();

        if (dataTieringConfig == null) {
            return !(indexSet.getConfig().retentionStrategyConfig() instanceof ArchiveRetentionStrategyConfig);
        } else if (dataTieringConfig instanceof HotWarmDataTieringConfig hotWarmDataTieringConfig) {
            return !hotWarmDataTieringConfig.archiveBeforeDeletion();
        } else {
            return true;
        }
    }

    private Notification buildNotification(List<String> msgList) {
        var notification = notificationService.buildNow();
        notification.addType(Notification.Type.ARCHIVING_SUMMARY);
        notification.addSeverity(Notification.Severity.NORMAL);
        notification.addDetail("archiveErrors", msgList);
        return notification;
    }

    private String notificationString(ArchiveOutcomeDTO dto) {
        // Produces "<index> <ISO date> <message>", using DateTime's default toString format.
        return StringUtils.f("%s %s %s", dto.indexName(), dto.archiveDate().toString(), dto.message());
    }

    private void consolidateErrors(ArchiveOutcomeDTO dto) {
        // Only SUCCEEDED clears errors. FAILED and CANCELLED leave earlier errors active.
        if (dto.outcome() == ArchiveOutcomeDTO.Outcome.SUCCEEDED) {
            clearActiveErrors(dto.indexName());
        }
    }

    /**
     * Errors are marked inactive, not removed. Flipping a boolean keeps each document the same
     * size, which updates in a capped collection require.
     */
    private void clearActiveErrors(String indexName) {
        var filter = Filters.and(Filters.eq(INDEX_NAME, indexName), Filters.eq(ACTIVE_ERROR, true));
        collection.updateMany(filter, Updates.set(ACTIVE_ERROR, false));
    }
}
