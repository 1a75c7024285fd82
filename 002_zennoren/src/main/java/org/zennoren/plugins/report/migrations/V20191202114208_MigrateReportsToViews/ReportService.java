package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import com.google.common.collect.Streams;

import java.util.stream.Stream;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.mongojack.DBCursor;
import org.mongojack.DBQuery;
import org.mongojack.JacksonDBCollection;
import org.mongojack.WriteResult;

/**
 * Reads and writes the "reports" collection, keyed by ObjectId.
 */
public class ReportService {

    private static final String COLLECTION_NAME = "reports";

    private final JacksonDBCollection<Report, ObjectId> db;


    @Inject
    ReportService(MongoConnection mongoConnection, MongoJackObjectMapperProvider mapper) {
        db = JacksonDBCollection.wrap(
                mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                Report.class,
                ObjectId.class,
                mapper.get());
    }

    /**
     * Streams all stored reports. Closing the stream closes the underlying cursor.
     *
     * @return a stream of all reports
     */
    Stream<Report> streamAll() {

        //noinspection resource
        final DBCursor<Report> cursor = db.find(DBQuery.empty());

        // Callers must close the returned stream, for example with try-with-resources, or the
        // cursor stays open.
        return Streams.stream((Iterable<Report>) cursor)
                .onClose(cursor::close);
    }

    boolean update(Report report) {
        // save() replaces the document with the same _id, or inserts one if none exists. A false
        // return means an insert happened instead of an update.
        WriteResult<Report, ObjectId> result = db.save(report);
        return result.isUpdateOfExisting();
    }
}
