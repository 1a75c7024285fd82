package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.sql;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.jooq.Condition;
import org.jooq.Name;

import static org.jooq.impl.DSL.name;

/**
 * Builds the condition that keeps the rows of a time range, for one kind of timestamp column. Both
 * ends of the range are included.
 */
public interface TimestampConditionBuilder {
    Condition prepareTimestampCondition(String timestampField, TimeRange timeRange);

    /**
     * "x.y" becomes the quoted path "x"."y", as the SQL builder names columns.
     */
    default Name qualifiedName(String fieldName) {
        return name(fieldName.split("\\."));
    }
}
