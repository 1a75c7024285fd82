/*
 * Joins several filters into one Iceberg expression, using a single operator for every join.
 */
package org.zennoren.plugins.datalake.iceberg.filter;

import java.util.List;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.zennoren.plugins.datalake.rest.RetrievalFilter.Operator;

public record MultipleFilterExpression(List<IcebergFilter> icebergFilters, Operator operator)
        implements IcebergFilter {

    /**
     * Rejects a null or empty list with IllegalStateException and keeps the given list reference.
     */
    public MultipleFilterExpression(List<IcebergFilter> icebergFilters, Operator operator) {
        if (icebergFilters == null || icebergFilters.isEmpty()) {
            throw new IllegalStateException("At least one filter must be provided");
        }
        this.icebergFilters = icebergFilters;
        this.operator = operator;
    }

    @Override
    public Expression toExpression() {
        // A single filter is returned as is, with no wrapping.
        if (icebergFilters.size() == 1) {
            return icebergFilters.getFirst().toExpression();
        } else {
            // Left fold: [a, b, c] under OR gives or(or(a, b), c); any operator other than OR,
            // null included, joins with and.
            return icebergFilters.stream()
                    .map(IcebergFilter::toExpression)
                    .reduce((a, b) -> operator == Operator.OR ? Expressions.or(a, b) : Expressions.and(a, b))
                    .orElse(Expressions.alwaysTrue());
        }
    }
}
