/*
 * Rewrites old report history documents into the attempt format, directly in MongoDB. upgrade
 * selects the documents that have no attempts field. attemptsOf builds each document's attempt
 * list from its status, generated_at, asset and message. One update per document then sets
 * attempts and removes the old top-level message and asset. parseStatus turns the status string
 * into a ReportStatus, or into null when the string is missing or unknown, and a null status gives
 * an empty list. The filter only tests whether attempts is absent, so a document that receives an
 * empty list still counts as converted.
 */
package org.zennoren.plugins.report.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.List;

import org.bson.Document;
import org.zennoren.plugins.report.history.AttemptFailure;
import org.zennoren.plugins.report.history.AttemptSuccess;
import org.zennoren.plugins.report.history.ReportAttempt;
import org.zennoren.plugins.report.history.ReportStatus;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * History entries written before attempts existed carry their outcome at the top level (message,
 * asset). Each becomes an entry with one attempt: a success with the asset for generated and
 * successful reports, a failure with the message for the others that ended. Running ones get no
 * attempt.
 */
public class V20240419081600_MigrateReportHistoryToNewFormat extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20240419081600_MigrateReportHistoryToNewFormat.class);
    /**
     * These names match the fields as stored in the old documents.
     */
    static final String HISTORY_COLLECTION_NAME = "reports_history";
    static final String FIELD_ATTEMPTS = "attempts";
    static final String FIELD_MESSAGE = "message";
    static final String FIELD_ASSET = "asset";
    static final String FIELD_STATUS = "status";
    static final String FIELD_GENERATED_AT = "generated_at";

    private final MongoCollection<Document> historyCollection;

    @Inject
    public V20240419081600_MigrateReportHistoryToNewFormat(MongoConnection mongoConnection) {
        this.historyCollection = mongoConnection.getMongoDatabase().getCollection(HISTORY_COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-04-19T08:16:00Z");
    }

    @Override
    public void upgrade() {
        int migrated = 0;
        // Entries that have attempts are in the new format already, so a second run finds nothing.
        for (Document entry : historyCollection.find(Filters.exists(FIELD_ATTEMPTS, false))) {
            final List<Document> attempts = attemptsOf(entry);
            // The update matches on _id, so only this document changes. set and unset go in one
            // combined update, so the document never holds the new attempts together with the old
            // fields.
            historyCollection.updateOne(Filters.eq("_id", entry.get("_id")), Updates.combine(
                    Updates.set(FIELD_ATTEMPTS, attempts),
                    Updates.unset(FIELD_MESSAGE),
                    Updates.unset(FIELD_ASSET)));
            // Counts the documents visited, not the number of documents the update reports as
            // modified.
            migrated++;
        }
        LOG.debug("Migrated {} report history entries to the attempt format.", migrated);
    }

    /**
     * Static and package-visible, so it works on a plain Document without a database. Example:
     * status SUCCESS with asset a.pdf gives one success attempt numbered 1, with started and
     * finished both equal to generated_at.
     */
    static List<Document> attemptsOf(Document entry) {
        final ReportStatus status = parseStatus(entry.getString(FIELD_STATUS));
        // A missing or unrecognized status says nothing about the outcome, so no attempt is
        // created.
        if (status == null) {
            return List.of();
        }
        // The old format has a single time, which becomes both the start and the finish. It is
        // copied as stored and is null when the field is absent.
        final Object generatedAt = entry.get(FIELD_GENERATED_AT);
        return switch (status) {
            // Successful entries keep both asset and message. getString gives null for an absent
            // field.
            case GENERATED, SUCCESS -> List.of(new Document(ReportAttempt.FIELD_TYPE, AttemptSuccess.TYPE)
                    .append(ReportAttempt.FIELD_ATTEMPT, 1)
                    .append(ReportAttempt.FIELD_STARTED, generatedAt)
                    .append(ReportAttempt.FIELD_FINISHED, generatedAt)
                    .append(ReportAttempt.FIELD_ASSET, entry.getString(FIELD_ASSET))
                    .append(ReportAttempt.FIELD_MESSAGE, entry.getString(FIELD_MESSAGE)));
            // Failed entries get the message but no asset field.
            case FAILURE, DELIVERY_FAILURE -> List.of(new Document(ReportAttempt.FIELD_TYPE, AttemptFailure.TYPE)
                    .append(ReportAttempt.FIELD_ATTEMPT, 1)
                    .append(ReportAttempt.FIELD_STARTED, generatedAt)
                    .append(ReportAttempt.FIELD_FINISHED, generatedAt)
                    .append(ReportAttempt.FIELD_MESSAGE, entry.getString(FIELD_MESSAGE)));
            // Any other status leaves the entry with an empty attempt list.
            default -> List.of();
        };
    }

    /**
     * valueOf needs the exact constant name. For example, "success" or an unknown word throws
     * IllegalArgumentException, which becomes null here.
     */
    private static ReportStatus parseStatus(String status) {
        try {
            return status == null ? null : ReportStatus.valueOf(status);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
