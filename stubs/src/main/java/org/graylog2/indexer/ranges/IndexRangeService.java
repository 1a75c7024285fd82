// Stand-in for the host server's index ranges: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.ranges;

import jakarta.inject.Inject;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoConnection;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/** Reads the index ranges from the "index_ranges" collection (index_name, begin, end, stream_ids). */
public class IndexRangeService {
    public static final String COLLECTION_NAME = "index_ranges";
    private final MongoConnection mongoConnection;

    @Inject
    public IndexRangeService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    /** The ranges matching the query, ordered by their begin (then index name). */
    public SortedSet<IndexRange> find(Bson query) {
        final SortedSet<IndexRange> ranges = new TreeSet<>(Comparator.comparing(IndexRange::begin).thenComparing(IndexRange::indexName));
        for (Document document : mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME).find(query)) {
            final List<String> streamIds = document.getList("stream_ids", String.class, List.of());
            ranges.add(new IndexRange(document.getString("index_name"),
                    new DateTime(document.get("begin", Date.class), DateTimeZone.UTC),
                    new DateTime(document.get("end", Date.class), DateTimeZone.UTC),
                    new HashSet<>(streamIds)));
        }
        return ranges;
    }
}
