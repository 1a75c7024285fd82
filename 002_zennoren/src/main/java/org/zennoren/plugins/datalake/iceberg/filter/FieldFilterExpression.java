/*
 * Holds one field comparison that becomes the matching Iceberg predicate. The constructor rejects
 * null parts and an IN without a Collection, so the cast in toExpression only ever sees a
 * Collection.
 */
package org.zennoren.plugins.datalake.iceberg.filter;

import java.util.Collection;
import java.util.Objects;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;

public record FieldFilterExpression<T>(String field, T value, FieldFilterExpression.Operator operator)
        implements IcebergFilter {

    public FieldFilterExpression {
        Objects.requireNonNull(field, "Field must not be null");
        Objects.requireNonNull(value, "Value must not be null");
        Objects.requireNonNull(operator, "Operator must not be null");

        // The other operators accept any non-null value; only IN needs a Collection, such as a
        // List of ids.
        if (operator == Operator.IN && !(value instanceof Collection)) {
            throw new IllegalArgumentException("Value must be of type Collection for IN operator to work");
        }
    }

    @Override
    public Expression toExpression() {
        // Each operator maps one-to-one onto an Iceberg Expressions factory on the named column;
        // the factory in this document only builds EQUALS.
        return switch (operator) {
            case EQUALS -> Expressions.equal(field, value);
            case NOT_EQUALS -> Expressions.notEqual(field, value);
            case GREATER_THAN -> Expressions.greaterThan(field, value);
            case LESS_THAN -> Expressions.lessThan(field, value);
            case GREATER_THAN_OR_EQUALS -> Expressions.greaterThanOrEqual(field, value);
            case LESS_THAN_OR_EQUALS -> Expressions.lessThanOrEqual(field, value);
            case IN -> Expressions.in(field, (Collection<?>) value);
        };
    }

    public enum Operator {
        EQUALS,
        NOT_EQUALS,
        GREATER_THAN,
        LESS_THAN,
        GREATER_THAN_OR_EQUALS,
        LESS_THAN_OR_EQUALS,
        IN
    }
}
