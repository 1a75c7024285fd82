/*
 * Stores report job history in the reports_history collection, one document per job keyed by the
 * job id as an ObjectId. starting upserts a fresh record. Each later lifecycle call goes through
 * updateHistory, which loads the record, applies a ReportHistory transition plus an attempt
 * update, and replaces the document. Those calls therefore need starting to have run for the same
 * job id, or they throw. The read side lists and pages runs per report and picks attempts out of a
 * record. It also aggregates the latest generation time or status per report and deletes records
 * by asset.
 */
package org.zennoren.plugins.report.history;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.rest.models.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Accumulators.first;
import static com.mongodb.client.model.Aggregates.group;
import static com.mongodb.client.model.Aggregates.match;
import static com.mongodb.client.model.Aggregates.project;
import static com.mongodb.client.model.Aggregates.sort;
import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.elemMatch;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Projections.fields;
import static com.mongodb.client.model.Projections.include;
import static com.mongodb.client.model.Sorts.descending;

public class ReportHistoryService {

    private static final Logger LOG = LoggerFactory.getLogger(ReportHistoryService.class);

    private static final String COLLECTION_NAME = "reports_history";

    /**
     * Mongo's document key; the record's id lives here as an ObjectId, so lookups convert the
     * string id first.
     */
    public static final String FIELD_ID = "_id";
    private final MongoCollection<ReportHistory> dbCollection;
    private final MongoPaginationHelper<ReportHistory> pagination;

    @Inject
    public ReportHistoryService(MongoCollections mongoCollections) {
        dbCollection = mongoCollections.collection(COLLECTION_NAME, ReportHistory.class);
        // The report_id index serves per-report listing and aggregation, and the compound one
        // serves the job-plus-report lookup. Creating an index that already exists with the same
        // keys leaves the collection unchanged, so running this on each construction adds nothing
        // twice.
        dbCollection.createIndex(Indexes.ascending(ReportHistory.FIELD_REPORT_ID));
        dbCollection.createIndex(Indexes.compoundIndex(Indexes.ascending(FIELD_ID), Indexes.ascending(ReportHistory.FIELD_REPORT_ID)));
        pagination = mongoCollections.paginationHelper(dbCollection);

    }

    public ReportHistory load(String id) {
        // Returns null, not an empty Optional, when no record has this job id.
        return dbCollection.find(byId(id)).first();
    }

    private static Bson byId(String id) {
        // new ObjectId throws IllegalArgumentException for a string that is not a 24-character hex
        // id, so each id-based method fails on such ids before querying.
        return eq(FIELD_ID, new ObjectId(id));
    }

    public Optional<ReportHistory> load(String reportId, String jobId) {
        // Both the job id and the report id must match, so a job belonging to another report gives
        // an empty result.
        return Optional.ofNullable(dbCollection.find(and(byId(jobId), eq(ReportHistory.FIELD_REPORT_ID, reportId))).first());
    }

    public List<ReportHistory> list(String reportId, int skip, int limit) {
        // Newest runs first by generation time; skip and limit give an offset page.
        return dbCollection.find(eq(ReportHistory.FIELD_REPORT_ID, reportId))
                .sort(Sorts.descending(ReportHistory.FIELD_GENERATED_AT))
                .skip(skip)
                .limit(limit)
                .into(new ArrayList<ReportHistory>());


    }


    private void updateHistory(String jobId,
                               Function<ReportHistory, ReportHistory> mapper) {
        // Loads the record, applies the transition and replaces the whole document with the
        // result, so every field of the mapped copy is written back. A job without a record fails
        // with IllegalStateException and nothing is written.
        var reportHistory = Optional.ofNullable(load(jobId))
                .map(safelyExecute(mapper))
                .orElseThrow(() -> new IllegalStateException("Unable to find history for report job <" + jobId + ">!"));
        dbCollection.replaceOne(byId(jobId), reportHistory);
    }

    private Function<ReportHistory, ReportHistory> safelyExecute(Function<ReportHistory, ReportHistory> mapper) {
        // Logs a mapper failure and rethrows it unchanged. Only unchecked exceptions can arise
        // here because Function.apply declares none, which lets the plain rethrow compile.
        return reportHistory -> {
            try {
                return mapper.apply(reportHistory);
            } catch (Exception e) {
                LOG.error("Unable to execute report history update mapper: ", e);
                throw e;
            }
        };
    }

    public void starting(String jobId, String reportId) {
        var reportHistory = ReportHistory.createStarting(jobId, reportId);
        // The upsert creates the record. If the job id already exists, it overwrites that record
        // completely, resetting status to STARTING and discarding earlier attempts and recipients.
        dbCollection.replaceOne(byId(jobId), reportHistory, new ReplaceOptions().upsert(true));
    }

    public void running(String jobId,
                        Optional<AbsoluteRange> timeRange,
                        Set<String> recipients,
                        ReportAttempt attempt) {
        updateHistory(jobId, history -> history.toRunning(timeRange, recipients, attempt));
    }

    public void failure(String jobId, String message, int attempt) {
        // Sets FAILURE and turns the numbered attempt into a failure carrying the message. If no
        // attempt has that number, a new failure is added, stamped with the record's generation
        // time rather than the current time.
        updateHistory(jobId,
                history -> history.toFailure()
                        .updateAttempt(attempt,
                                a -> a.toFailure(message),
                                AttemptFailure.create(history.generatedAt(), attempt, message)));
    }


    public void deliveryFailure(String jobId, String message, String asset, int attempt) {
        // Same pattern as failure, but the attempt keeps the asset and the status becomes
        // DELIVERY_FAILURE.
        updateHistory(jobId,
                history -> history.toDeliveryFailure()
                        .updateAttempt(attempt, a -> a.toDeliveryFailure(message, asset),
                                AttemptDeliveryFailure.create(history.generatedAt(), attempt, message, asset)));
    }

    public void generated(String jobId, String asset, int attempt) {
        // Sets GENERATED and marks the numbered attempt successful with its asset, creating the
        // attempt if absent.
        updateHistory(jobId,
                history -> history.toGenerated()
                        .updateAttempt(attempt, a -> a.toSuccess(asset),
                                AttemptSuccess.create(history.generatedAt(), attempt, asset)));

    }

    public void success(String jobId, Set<String> recipients) {
        updateHistory(jobId, history -> history.toSuccess(recipients));
    }

    public void success(String jobId) {
        updateHistory(jobId, ReportHistory::toSuccess);
    }

    public void retrying(String jobId, String message, int attempt) {
        updateHistory(jobId, history -> history.toRetrying()
                .updateAttempt(attempt,
                        a -> a.toFailure(message),
                        AttemptFailure.create(history.generatedAt(), attempt, message)));

    }

    public void retryingDelivery(String jobId, String message, int attempt) {
        // Records the attempt as a plain failure with the message and no asset, as retrying does,
        // while the status becomes RETRYING_DELIVERY.
        updateHistory(jobId, history -> history.toRetryingDelivery()
                .updateAttempt(attempt,
                        a -> a.toFailure(message),
                        AttemptFailure.create(history.generatedAt(), attempt, message)));
    }

    public PaginatedList<ReportHistory> findPaginated(String reportId, Bson searchQuery, int page, int perPage, String sortField, SortOrder order) {
        // The caller's query is ANDed with the report filter, so results only include this
        // report's runs.
        var effectiveQuery = and(eq(ReportHistory.FIELD_REPORT_ID, reportId), searchQuery);
        return pagination.filter(effectiveQuery)
                .sort(order.toBsonSort(sortField))
                .perPage(perPage)
                .page(page);
    }

    private Stream<ReportAttempt> sortedAttempts(ReportHistory history) {
        return history.attempts().stream().sorted((a1, a2) -> a2.attempt() - a1.attempt());
    }

    public Optional<AttemptSuccess> extractLastSuccess(ReportHistory history) {
        // Returns the highest-numbered attempt that is an AttemptSuccess, or empty when none
        // succeeded.
        return sortedAttempts(history)
                .filter(attempt -> attempt instanceof AttemptSuccess)
                .map(attempt -> (AttemptSuccess) attempt)
                .findFirst();
    }


    public Optional<HasAsset> extractLastAttemptWithAsset(ReportHistory history) {
        // Unlike ReportHistory.asset(), this returns the newest asset-carrying attempt even when
        // its asset is null or empty.
        return sortedAttempts(history)
                .filter(attempt -> attempt instanceof HasAsset)
                .map(attempt -> (HasAsset) attempt)
                .findFirst();
    }

    public Optional<AttemptSuccess> findLastSuccessForReport(String reportId) {
        // Takes only the single newest run, by generation time, whose status is SUCCESS or
        // GENERATED, then that run's last successful attempt. If that run holds no AttemptSuccess,
        // the result is empty even when an older run has one.
        return this.dbCollection.find(
                        and(eq(ReportHistory.FIELD_REPORT_ID, reportId),
                                or(
                                        eq(ReportHistory.FIELD_STATUS, ReportStatus.SUCCESS),
                                        eq(ReportHistory.FIELD_STATUS, ReportStatus.GENERATED)))
                )
                .sort(Sorts.descending(ReportHistory.FIELD_GENERATED_AT))
                .limit(1)
                .into(new ArrayList<ReportHistory>())
                .stream()
                .findFirst()
                .flatMap(this::extractLastSuccess);
    }

    public Map<String, ZonedDateTime> findLastGeneratedForReports(Collection<String> reportIds) {

        Map<String, ZonedDateTime> reports = new HashMap<>();
        // Matches the given reports and keeps only the needed fields. It then sorts by report id
        // and newest generation time, so group's first picks the latest date per report. Reports
        // without any record are absent from the map.
        dbCollection.aggregate(
                List.of(
                        match(Filters.in(ReportHistory.FIELD_REPORT_ID, reportIds)),
                        project(fields(include(ReportHistory.FIELD_REPORT_ID, ReportHistory.FIELD_GENERATED_AT))),
                        sort(descending(ReportHistory.FIELD_REPORT_ID, ReportHistory.FIELD_GENERATED_AT)),
                        group("$" + ReportHistory.FIELD_REPORT_ID, first(ReportHistory.FIELD_GENERATED_AT, "$" + ReportHistory.FIELD_GENERATED_AT)))

                , Document.class)
                .forEach(r -> {
                    // group puts its key, the report id, under _id.
                    var id = (String) r.get(FIELD_ID);
                    Date date = (Date) r.get(ReportHistory.FIELD_GENERATED_AT);
                    // The stored date arrives as java.util.Date and is converted to the JVM's
                    // default zone, keeping the instant but not the UTC zone used at creation.
                    var d = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
                    reports.put(id, d);
                });
        return reports;
    }

    public Map<String, ReportStatus> findLastStatusForReports(Collection<String> reportIds) {

        Map<String, ReportStatus> reports = new HashMap<>();
        // Same pipeline as above, but group keeps the status of each report's newest run.
        dbCollection.aggregate(
                List.of(
                        match(Filters.in(ReportHistory.FIELD_REPORT_ID, reportIds)),
                        project(fields(include(ReportHistory.FIELD_REPORT_ID, ReportHistory.FIELD_GENERATED_AT, ReportHistory.FIELD_STATUS))),
                        sort(descending(ReportHistory.FIELD_REPORT_ID, ReportHistory.FIELD_GENERATED_AT)),
                        group("$" + ReportHistory.FIELD_REPORT_ID, first(ReportHistory.FIELD_STATUS, "$" + ReportHistory.FIELD_STATUS)))

                , Document.class)
                .forEach(r -> {
                    var id = (String) r.get(FIELD_ID);
                    var status = (String) r.get(ReportHistory.FIELD_STATUS);
                    // valueOf throws IllegalArgumentException if a stored status is not a
                    // ReportStatus constant name.
                    reports.put(id, ReportStatus.valueOf(status));
                });
        return reports;
    }

    public void deleteByAssetIds(Collection<String> removedFiles) {

        // Deletes whole history records, not single attempts, whenever any attempt's asset is in
        // the given collection.
        dbCollection.deleteMany(elemMatch(ReportHistory.FIELD_ATTEMPTS, in(ReportAttempt.FIELD_ASSET, removedFiles)));
    }

}
