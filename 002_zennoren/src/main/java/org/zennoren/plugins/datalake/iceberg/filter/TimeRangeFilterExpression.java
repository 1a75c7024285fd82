/*
 * Restricts rows to a window on the timestamp column and, depending on the inclusion type, to
 * indexed or non-indexed rows. Both bounds are inclusive unless the four-argument of factory says
 * otherwise.
 */
package org.zennoren.plugins.datalake.iceberg.filter;

import java.time.Instant;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;

public record TimeRangeFilterExpression(Instant from, Instant to,
                                        IcebergFilter.InclusionType inclusionType,
                                        boolean inclusiveFrom,
                                        boolean inclusiveTo) implements IcebergFilter {

    /**
     * By default both ends are inclusive and rows in both indexed states are kept.
     */
    public TimeRangeFilterExpression(Instant from, Instant to) {
        this(from, to, InclusionType.BOTH, true, true);
    }

    public TimeRangeFilterExpression(Instant from, Instant to, IcebergFilter.InclusionType inclusionType) {
        this(from, to, inclusionType, true, true);
    }

    @Override
    public Expression toExpression() {
        // Bounds are compared against the timestamp column as Instant.toString text, and a null
        // from or to throws here.
        Expression expr =
                Expressions.and(
                        inclusiveFrom ? Expressions.greaterThanOrEqual("timestamp", from.toString()) :
                                Expressions.greaterThan("timestamp", from.toString()),
                        inclusiveTo ? Expressions.lessThanOrEqual("timestamp", to.toString()) :
                                Expressions.lessThan("timestamp", to.toString()));
        // DATA_LAKE_ONLY keeps only rows whose indexed flag is false, so rows with no flag are
        // dropped; BOTH adds no indexed condition.
        return switch (inclusionType) {
            case INDEXER_ONLY -> Expressions.and(expr,
                    // Rows without an indexed flag are treated as indexed
                    Expressions.or(Expressions.equal("indexed", true),
                            Expressions.isNull("indexed")));
            case DATA_LAKE_ONLY -> Expressions.and(expr,
                    Expressions.equal("indexed", false));
            case BOTH -> expr;
        };
    }

    public static TimeRangeFilterExpression of(final Instant from, final Instant to) {
        return new TimeRangeFilterExpression(from, to);
    }

    /**
     * Supports half-open windows: of(a, b, true, false) gives timestamp >= a and timestamp < b,
     * with inclusion type BOTH.
     */
    public static TimeRangeFilterExpression of(final Instant from, final Instant to, boolean inclusiveFrom, boolean inclusiveTo) {
        return new TimeRangeFilterExpression(from, to, InclusionType.BOTH, inclusiveFrom, inclusiveTo);
    }
}
