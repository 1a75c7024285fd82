/*
 * Renders a Trino SELECT statement as SQL text with jOOQ. Table and field names are split on dots
 * into name parts, equality filters are combined with one operator, and a LIMIT is always applied.
 */
package org.zennoren.plugins.datawarehouse.trino.sql;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Name;
import org.jooq.SQLDialect;
import org.jooq.SelectJoinStep;
import org.jooq.impl.DSL;

public class TrinoSQLBuilder {

    public String buildSqlSelectQuery(String tableName,
                                      List<String> fieldNames,
                                      Set<RetrievalFilter> retrievalFieldFilters,
                                      RetrievalFilter.Operator operator,
                                      int limit) {

        List<Field<Object>> selectFields = fieldNames.stream()
                .map(fieldName -> DSL.field(qualifiedName(fieldName)))
                .collect(Collectors.toList());

        // Each filter becomes field = value, and the conditions are folded left with the single
        // operator. For example, {a=1, b=2} with AND gives a = 1 and b = 2. An empty set leaves
        // the Optional empty, so no WHERE is added. The term order follows the Set's iteration
        // order.
        Optional<Condition> condition = retrievalFieldFilters.stream()
                .map(filter -> DSL.field(qualifiedName(filter.fieldName())).eq(filter.value()))
                .reduce((c1, c2) -> operator == RetrievalFilter.Operator.AND ? c1.and(c2) : c1.or(c2));

        SelectJoinStep<org.jooq.Record> select = DSL.using(SQLDialect.TRINO)
                .select(selectFields)
                .from(DSL.table(qualifiedName(tableName)));

        // toString renders with the TRINO dialect of the context created above. The limit is
        // applied in both branches.
        return condition
                .map(value -> select.where(value).limit(limit).toString())
                .orElseGet(() -> select.limit(limit).toString());
    }

    private static Name qualifiedName(String name) {
        // "cat.sch.tbl" becomes a three-part name rather than one name containing dots. A name
        // with a dot in it therefore cannot be expressed.
        return DSL.name(name.split("\\."));
    }
}
