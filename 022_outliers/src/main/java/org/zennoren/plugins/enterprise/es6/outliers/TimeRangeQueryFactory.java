package org.zennoren.plugins.enterprise.es6.outliers;

import org.graylog2.plugin.Tools;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTimeZone;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.index.query.QueryBuilders;
import org.zennoren.shaded.elasticsearch6.org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * Restricts a baseline search to the command's time range on the message timestamp, both ends
 * included.
 */
class TimeRangeQueryFactory {
    static RangeQueryBuilder create(TimeRange range) {
        return QueryBuilders.rangeQuery("timestamp")
                .gte(Tools.buildElasticSearchTimeFormat(range.getFrom().withZone(DateTimeZone.UTC)))
                .lte(Tools.buildElasticSearchTimeFormat(range.getTo().withZone(DateTimeZone.UTC)));
    }
}
