/*
 * Turns a search time range into a jOOQ BETWEEN condition on an offset-carrying timestamp column,
 * with both epoch-millisecond ends converted to date-times that keep their offset.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.sql;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.jooq.Condition;
import org.jooq.impl.SQLDataType;

import static org.jooq.impl.DSL.field;

/**
 * For a timestamp column with a time zone ("timestamptz"); the range is given in UTC.
 */
public class TimezoneTimestampConditionBuilder implements TimestampConditionBuilder {
    @Override
    public Condition prepareTimestampCondition(String timestampField, TimeRange timeRange) {
        return field(qualifiedName(timestampField), SQLDataType.OFFSETDATETIME)
                .between(utc(timeRange.getFrom().getMillis()), utc(timeRange.getTo().getMillis()));
    }

    /**
     * Keeps the offset as +00:00, so epoch millisecond 0 becomes 1970-01-01T00:00Z; the instant
     * itself is unchanged, only the way it is written.
     */
    private static OffsetDateTime utc(long epochMillis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.UTC);
    }
}
