package org.zennoren.plugins.archive.metadata.id;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Names the archive of an index.
 */
public interface ArchiveIdGenerator {
    /**
     * A new id on every call: the index name and the current UTC time in milliseconds. Used for
     * archives a user starts by hand, so each run makes its own archive.
     */
    ArchiveIdGenerator TIMESTAMP = indexName -> indexName + "_" + DateTime.now(DateTimeZone.UTC).getMillis();

    String generate(String indexName);
}
