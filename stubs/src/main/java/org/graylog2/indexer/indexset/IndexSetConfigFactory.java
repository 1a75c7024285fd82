// Stand-in for the host server's index set defaults: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/** A builder of an index set config with the server's defaults (one shard, no replica, standard analyzer), created now. */
public class IndexSetConfigFactory {
    public IndexSetConfig.Builder createDefault() {
        return IndexSetConfig.builder()
                .shards(1)
                .replicas(0)
                .indexAnalyzer("standard")
                .isWritable(true)
                .creationDate(DateTime.now(DateTimeZone.UTC));
    }
}
