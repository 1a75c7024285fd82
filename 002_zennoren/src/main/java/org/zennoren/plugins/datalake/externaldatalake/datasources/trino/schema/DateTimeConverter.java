/*
 * jOOQ converter between JDBC Timestamp and Joda DateTime. It goes through text formatted with a
 * microsecond pattern in UTC. Null passes through as null in both directions.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.schema;

import java.sql.Timestamp;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.jooq.Converter;

public class DateTimeConverter implements Converter<Timestamp, DateTime> {

    /**
     * The zone is fixed to UTC, so the wall-clock text of a Timestamp is read as a UTC instant,
     * and DateTime values are printed in UTC before Timestamp.valueOf parses them.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSS").withZoneUTC();

    @Override
    public DateTime from(Timestamp t) {
        return t == null ? null : DateTime.parse(t.toString(), dateTimeFormatter);
    }

    @Override
    public Timestamp to(DateTime u) {
        return u == null ? null : Timestamp.valueOf(u.toString(dateTimeFormatter));
    }

    @Override
    public Class<Timestamp> fromType() {
        return Timestamp.class;
    }

    @Override
    public Class<DateTime> toType() {
        return DateTime.class;
    }
}
