package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import java.util.stream.Stream;

import javax.inject.Inject;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

/**
 * Reads and writes the "reports" collection, keyed by ObjectId.
 */
public class ReportService {

    private static final String COLLECTION_NAME = "reports";

    // Read through the host's collections: mongojack 2's JacksonDBCollection decodes ObjectIds with
    // ObjectId.createFromLegacyFormat, which the BSON library of the build no longer has.
    private final MongoCollection<Report> db;


    @Inject
    ReportService(MongoCollections mongoCollections) {
        db = mongoCollections.collection(COLLECTION_NAME, Report.class);
    }

    /**
     * Streams all stored reports. Closing the stream closes the underlying cursor.
     *
     * @return a stream of all reports
     */
    Stream<Report> streamAll() {
        return MongoUtils.stream(db.find());
    }

    boolean update(Report report) {
        // Replaces the document with the same _id. False when no stored report has that id.
        return db.replaceOne(MongoUtils.idEq(report.id()), report).getMatchedCount() > 0;
    }
}
