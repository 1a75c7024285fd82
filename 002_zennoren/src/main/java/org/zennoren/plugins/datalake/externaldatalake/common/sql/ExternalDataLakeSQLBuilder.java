/*
 * Builds a Trino-dialect SQL SELECT string with jOOQ for reading rows from an external data lake
 * table. buildSqlSelectQuery combines an optional equality condition built from the retrieval
 * filters with a mandatory timestamp-range condition. It selects either every column or a named
 * list of columns, orders by the timestamp field and adds a LIMIT only when one is requested.
 * Dotted names are split into multi-part identifiers throughout, and the timestamp condition comes
 * from a builder chosen by the column's type string.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.sql;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.sql.BigIntTimestampConditionBuilder;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.sql.DefaultTimestampConditionBuilder;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.sql.TimestampConditionBuilder;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.sql.TimezoneTimestampConditionBuilder;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.SelectJoinStep;
import org.jooq.SelectSeekStep1;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.table;
import static org.jooq.impl.DSL.using;

public class ExternalDataLakeSQLBuilder {

    /**
     * A field list equal to this single "*" entry makes prepareSelectStep emit an unprojected
     * select of every column instead of aliasing each name; the match uses List.equals, so any
     * one-element list holding "*" qualifies.
     */
    public static final List<String> ALL_FIELDS = List.of("*");
    /**
     * Keys are compared exactly against timestampFieldType, so "bigint" and "timestamptz" get
     * their own builders and every other type string falls back to DEFAULT_TIMESTAMP_COND_BUILDER.
     */
    private static final Map<String, TimestampConditionBuilder> SUPPORTED_ALTERNATIVE_TIMESTAMP_COND_BUILDERS = Map.of(
            "bigint", new BigIntTimestampConditionBuilder(),
            "timestamptz", new TimezoneTimestampConditionBuilder()
    );
    private static final TimestampConditionBuilder DEFAULT_TIMESTAMP_COND_BUILDER = new DefaultTimestampConditionBuilder();
    /**
     * Used when the caller passes an empty field list, so the query still projects at least one
     * column.
     */
    private static final List<String> DEFAULT_FIELDS = List.of("metadata.uid");

    /**
     * A resultsLimit of zero or below means no LIMIT clause; the SQL text is produced by the jOOQ
     * query's toString in the Trino dialect.
     */
    public String buildSqlSelectQuery(
            String tableName,
            List<String> fieldNames,
            Set<RetrievalFilter> fieldFilters,
            RetrievalFilter.Operator fieldFiltersOperator,
            int resultsLimit,
            String timestampField,
            String timestampFieldType,
            TimeRange timeRange
    ) {
        Optional<Condition> filteringCondition = prepareFilteringCondition(fieldFilters, fieldFiltersOperator);
        Condition timestampCondition = prepareTimestampCondition(timestampField, timestampFieldType, timeRange);
        SelectJoinStep<Record> select = prepareSelectStep(tableName, fieldNames);
        // With no filters only the timestamp condition is used; otherwise the whole filter
        // condition is ANDed onto it, e.g. filters a = 1 OR b = 2 give timestamp-range AND (a = 1
        // OR b = 2).
        Condition combinedCondition = filteringCondition
                .map(timestampCondition::and)
                .orElse(timestampCondition);
        SelectSeekStep1<Record, Object> query = select
                .where(combinedCondition)
                .orderBy(field(qualifiedName(timestampField)));
        // For example, resultsLimit 100 appends LIMIT 100, while 0 returns the ordered query
        // unchanged.
        return resultsLimit > 0 ? query.limit(resultsLimit).toString() : query.toString();
    }

    private SelectJoinStep<Record> prepareSelectStep(String tableName, List<String> fieldNames) {
        if (ALL_FIELDS.equals(fieldNames)) {
            return using(SQLDialect.TRINO).select().from(table(qualifiedName(tableName)));
        } else {
            // Each column is aliased back to its original string, so "metadata.uid" is read as the
            // two-part name metadata.uid but appears in the result under the single label
            // "metadata.uid".
            List<String> selectedFields = fieldNames.isEmpty() ? DEFAULT_FIELDS : fieldNames;
            List<Field<Object>> selectFields = selectedFields.stream()
                    .map(fieldName -> field(qualifiedName(fieldName)).as(fieldName))
                    .collect(Collectors.toList());
            return using(SQLDialect.TRINO).select(selectFields).from(table(qualifiedName(tableName)));
        }
    }

    /**
     * Splits on every literal dot, so "a.b.c" becomes a three-part name and a name without dots
     * stays one part.
     */
    private static Name qualifiedName(String name) {
        return name(name.split("\\."));
    }

    /**
     * Each filter becomes fieldName = value, and reduce folds them together with AND when the
     * operator is AND and with OR for any other operator; an empty set yields Optional.empty, and
     * a single filter is returned as is.
     */
    private Optional<Condition> prepareFilteringCondition(Set<RetrievalFilter> retrievalFieldFilters, RetrievalFilter.Operator operator) {
        return retrievalFieldFilters.stream()
                .map(filter -> field(qualifiedName(filter.fieldName())).eq(filter.value()))
                .reduce((c1, c2) -> operator == RetrievalFilter.Operator.AND ? c1.and(c2) : c1.or(c2));
    }

    private Condition prepareTimestampCondition(String timestampField, String timestampFieldType, TimeRange timeRange) {
        TimestampConditionBuilder timestampConditionBuilder = SUPPORTED_ALTERNATIVE_TIMESTAMP_COND_BUILDERS.getOrDefault(
                timestampFieldType, DEFAULT_TIMESTAMP_COND_BUILDER);
        return timestampConditionBuilder.prepareTimestampCondition(timestampField, timeRange);
    }
}
