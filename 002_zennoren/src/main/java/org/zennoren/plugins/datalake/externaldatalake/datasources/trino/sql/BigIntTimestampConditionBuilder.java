package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.sql;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.jooq.Condition;
import org.jooq.impl.SQLDataType;

import static org.jooq.impl.DSL.field;

/**
 * For a timestamp kept as a number ("bigint") of milliseconds since the epoch.
 */
public class BigIntTimestampConditionBuilder implements TimestampConditionBuilder {
    @Override
    public Condition prepareTimestampCondition(String timestampField, TimeRange timeRange) {
        return field(qualifiedName(timestampField), SQLDataType.BIGINT)
                .between(timeRange.getFrom().getMillis(), timeRange.getTo().getMillis());
    }
}
