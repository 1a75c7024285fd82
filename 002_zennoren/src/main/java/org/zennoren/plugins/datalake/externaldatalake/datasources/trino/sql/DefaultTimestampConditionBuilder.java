/*
 * Turns a search time range into a jOOQ BETWEEN condition on a timestamp column without a zone,
 * converting both epoch-millisecond ends into UTC wall-clock values that compare directly with the
 * stored values.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.sql;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.jooq.Condition;
import org.jooq.impl.SQLDataType;

import static org.jooq.impl.DSL.field;

/**
 * For a timestamp column without a time zone, whose values are taken as UTC.
 */
public class DefaultTimestampConditionBuilder implements TimestampConditionBuilder {
    @Override
    public Condition prepareTimestampCondition(String timestampField, TimeRange timeRange) {
        return field(qualifiedName(timestampField), SQLDataType.LOCALDATETIME)
                .between(utc(timeRange.getFrom().getMillis()), utc(timeRange.getTo().getMillis()));
    }

    /**
     * Drops the offset after placing the instant in UTC, so epoch millisecond 0 becomes
     * 1970-01-01T00:00 and 3600000 becomes 1970-01-01T01:00, whatever the server's own zone is.
     */
    private static LocalDateTime utc(long epochMillis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.UTC);
    }
}
