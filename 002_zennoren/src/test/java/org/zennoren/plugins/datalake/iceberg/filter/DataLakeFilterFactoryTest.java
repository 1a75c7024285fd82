/*
 * Turns RetrievalFilter sets into a DataLakeFilter through the factory, always with the same
 * one-day range and InclusionType.BOTH. The filter is evaluated against GenericRecords built on
 * the latest schema. A row matches only if the Iceberg expression accepts it and every in-memory
 * filter accepts it as well. The tests cover AND and OR across scalar fields, list columns handled
 * in memory, the cases the factory rejects, and empty filters that it skips.
 */
package org.zennoren.plugins.datalake.iceberg.filter;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;

import org.apache.iceberg.Schema;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.expressions.Evaluator;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.datalake.iceberg.IcebergSchemaRegistry;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.zennoren.plugins.datalake.rest.RetrievalFilter.Operator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Retrieval filters turned into the Iceberg expression and in-memory filters that select the rows
 * of a Data Lake table.
 */
class DataLakeFilterFactoryTest {
    /**
     * The same schema is used to build rows and to evaluate the expressions, so field ids and
     * types line up.
     */
    private static final Schema SCHEMA = IcebergSchemaRegistry.getLatestSchema();
    /**
     * TO lies exactly one day after FROM, so the range covers all of 2026-01-01 UTC.
     */
    private static final Instant FROM = Instant.parse("2026-01-01T00:00:00Z");
    private static final Instant TO = Instant.parse("2026-01-02T00:00:00Z");

    /**
     * id and indexed are fixed values; the timestamp is stored as a UTC OffsetDateTime.
     */
    private static GenericRecord row(Instant timestamp, String source, String userName, List<String> streams) {
        final GenericRecord record = GenericRecord.create(SCHEMA);
        record.setField("id", "01ABC");
        record.setField("timestamp", timestamp.atOffset(ZoneOffset.UTC));
        record.setField("indexed", false);
        record.setField("source", source);
        record.setField("user_name", userName);
        record.setField("streams", streams);
        return record;
    }

    /**
     * caseSensitive=false refers to field-name binding. InternalRecordWrapper converts the
     * OffsetDateTime into the internal form the Evaluator compares. Both layers must pass for a
     * row to match.
     */
    private static boolean matches(DataLakeFilter filter, GenericRecord record) {
        final boolean icebergMatch = new Evaluator(SCHEMA.asStruct(), filter.icebergFilter().toExpression(), false)
                .eval(new InternalRecordWrapper(SCHEMA.asStruct()).wrap(record));
        return icebergMatch && filter.inMemoryFilters().stream().allMatch(f -> f.filter(record));
    }

    /**
     * Wraps the factory call with the fixed range and InclusionType.BOTH, and collects the varargs
     * into a Set.
     */
    private static DataLakeFilter create(Operator operator, RetrievalFilter... filters) {
        return DataLakeFilterFactory.create(FROM, TO, IcebergFilter.InclusionType.BOTH, Set.of(filters), operator);
    }

    @Test
    void andKeepsRowsInTheRangeMatchingEveryFieldCaseInsensitively() {
        // The filter values are mixed-case, while the rows store lowercase values. The first row
        // still matches, so value comparison ignores case.
        final DataLakeFilter filter = create(Operator.AND,
                new RetrievalFilter("source", "Web-01"), new RetrievalFilter("user_name", "Alice"));
        final Instant inRange = Instant.parse("2026-01-01T12:00:00Z");

        assertThat(matches(filter, row(inRange, "web-01", "alice", List.of()))).isTrue();
        assertThat(matches(filter, row(inRange, "web-01", "bob", List.of()))).isFalse();
        // 2026-01-03 lies after TO, so the time range rejects the row even though both field
        // values match.
        assertThat(matches(filter, row(Instant.parse("2026-01-03T00:00:00Z"), "web-01", "alice", List.of()))).isFalse();
    }

    @Test
    void orKeepsRowsInTheRangeMatchingAnyField() {
        final DataLakeFilter filter = create(Operator.OR,
                new RetrievalFilter("source", "web-01"), new RetrievalFilter("user_name", "alice"));
        final Instant inRange = Instant.parse("2026-01-01T12:00:00Z");

        // OR: the source does not match but the user_name does, and that is enough.
        assertThat(matches(filter, row(inRange, "db-01", "alice", List.of()))).isTrue();
        assertThat(matches(filter, row(inRange, "db-01", "bob", List.of()))).isFalse();
        // The time range still applies under OR: this row matches both fields but lies before
        // FROM.
        assertThat(matches(filter, row(Instant.parse("2025-12-31T00:00:00Z"), "web-01", "alice", List.of()))).isFalse();
    }

    @Test
    void listColumnsAreFilteredInMemoryAndNeedEveryValue() {
        // A list-valued filter on the streams column.
        final DataLakeFilter filter = create(Operator.AND, new RetrievalFilter("streams", List.of("s1", "s2")));
        final Instant inRange = Instant.parse("2026-01-01T12:00:00Z");

        // The streams filter becomes the one in-memory filter instead of part of the Iceberg
        // expression.
        assertThat(filter.inMemoryFilters()).hasSize(1);
        assertThat(matches(filter, row(inRange, "web-01", "alice", new java.util.ArrayList<>(List.of("s1", "s2", "s3"))))).isTrue();
        // The row has s1 but not s2, so it fails: the row must contain every value in the filter.
        assertThat(matches(filter, row(inRange, "web-01", "alice", new java.util.ArrayList<>(List.of("s1"))))).isFalse();
    }

    @Test
    void invalidFiltersAreRefused() {
        // Rejection cases in order: an unknown field, a non-string value for a string field, the
        // same field given twice, and a scalar mixed with a list filter under OR.
        assertThatThrownBy(() -> create(Operator.AND, new RetrievalFilter("no_such_field", "x")))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("no_such_field");
        assertThatThrownBy(() -> create(Operator.AND, new RetrievalFilter("source", 42)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("Invalid type");
        assertThatThrownBy(() -> create(Operator.AND,
                new RetrievalFilter("source", "web-01"), new RetrievalFilter("source", "web-02")))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("Already detected");
        assertThatThrownBy(() -> create(Operator.OR,
                new RetrievalFilter("source", "web-01"), new RetrievalFilter("streams", List.of("s1"))))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage(DataLakeFilterFactory.ILLEGAL_FILTER_MIX_ERROR_MSG);
    }

    @Test
    void emptyFiltersAreSkipped() {
        // An empty string and an empty set both count as "no filter".
        final DataLakeFilter filter = create(Operator.AND,
                new RetrievalFilter("source", ""), new RetrievalFilter("streams", Set.of()));

        assertThat(filter.inMemoryFilters()).isEmpty();
        // With both filters skipped, only the time range is left, so any in-range row matches.
        assertThat(matches(filter, row(Instant.parse("2026-01-01T12:00:00Z"), "any", "any", List.of()))).isTrue();
    }
}
