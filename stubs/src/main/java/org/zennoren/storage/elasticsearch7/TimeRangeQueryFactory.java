// Stand-in for the host server's Elasticsearch 7 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.elasticsearch7;

import org.graylog2.plugin.Tools;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTimeZone;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.index.query.QueryBuilders;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.index.query.RangeQueryBuilder;

/** The range query on the message timestamp for a time range: from inclusive, to inclusive. */
public class TimeRangeQueryFactory {
    public static RangeQueryBuilder create(TimeRange range) {
        return QueryBuilders.rangeQuery("timestamp")
                .gte(Tools.buildElasticSearchTimeFormat(range.getFrom().withZone(DateTimeZone.UTC)))
                .lte(Tools.buildElasticSearchTimeFormat(range.getTo().withZone(DateTimeZone.UTC)));
    }
}
