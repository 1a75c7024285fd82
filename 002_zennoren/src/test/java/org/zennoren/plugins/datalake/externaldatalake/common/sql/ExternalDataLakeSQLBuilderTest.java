/*
 * Checks the SQL text that ExternalDataLakeSQLBuilder produces. Whitespace is collapsed to single
 * spaces so that substring and pattern checks do not depend on line breaks. Two cases are covered:
 * field filters combined with OR inside the time range with a limit of 25, and no fields, no
 * filters and limit 0.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.sql;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The SQL an external data lake query sends: the time range always applies on top of the field
 * filters, the columns are the requested ones (or the row id), and a limit only when one is set.
 */
class ExternalDataLakeSQLBuilderTest {
    private final ExternalDataLakeSQLBuilder builder = new ExternalDataLakeSQLBuilder();
    /**
     * A two-hour window from 11:00 to 13:00 UTC, used for the between clause.
     */
    private final AbsoluteRange range = AbsoluteRange.create(new DateTime(2026, 1, 1, 11, 0, DateTimeZone.UTC), new DateTime(2026, 1, 1, 13, 0, DateTimeZone.UTC));

    @Test
    void filtersAreCombinedWithTheirOperatorInsideTheTimeRange() {
        final Set<RetrievalFilter> filters = new LinkedHashSet<>(List.of(new RetrievalFilter("src.ip", "10.0.0.1"), new RetrievalFilter("user", "alice")));
        // Arguments in order: table, selected fields, filters, operator, limit 25, time column
        // time_dt, and "timestamp".
        final String sql = builder.buildSqlSelectQuery("cat.db.events", List.of("user"), filters, RetrievalFilter.Operator.OR,
                25, "time_dt", "timestamp", range).replaceAll("\\s+", " ");

        // Every part of the dotted table name is quoted separately, and each column gets its own
        // name as an alias.
        assertThat(sql).startsWith("select \"user\" \"user\" from \"cat\".\"db\".\"events\"");
        // The filters are ORed inside their own parentheses and ANDed with the time range, so OR
        // never widens the time window. Dotted field names are quoted per segment, as in
        // "src"."ip".
        assertThat(sql).containsPattern("where \\( \"time_dt\" between .* and \\( \"src\".\"ip\" = '10.0.0.1' or \"user\" = 'alice' \\) \\)");
        assertThat(sql).endsWith("order by \"time_dt\" fetch next 25 rows only").doesNotContain("\"user\" = 'alice' and");
    }

    @Test
    void withoutFieldsOnlyTheRowIdIsSelectedAndWithoutLimitAllRows() {
        // An empty field list and a limit of 0 test the fallbacks.
        final String sql = builder.buildSqlSelectQuery("cat.db.events", List.of(), Set.of(), RetrievalFilter.Operator.AND,
                0, "time_dt", "timestamp", range).replaceAll("\\s+", " ");

        // With no fields requested, only metadata.uid is selected, under the alias metadata.uid.
        assertThat(sql).startsWith("select \"metadata\".\"uid\" \"metadata.uid\" from");
        // A limit of 0 adds no row cap in either SQL form.
        assertThat(sql).doesNotContain("fetch next", "limit");
        // The ALL_FIELDS marker gives select * instead of a column list.
        assertThat(builder.buildSqlSelectQuery("t", ExternalDataLakeSQLBuilder.ALL_FIELDS, Set.of(), RetrievalFilter.Operator.AND,
                0, "time_dt", "timestamp", range)).startsWith("select *");
    }
}
