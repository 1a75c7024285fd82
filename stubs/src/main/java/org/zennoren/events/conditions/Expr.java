// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.conditions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The expressions of an aggregation condition: comparisons of series values with numbers, joined by AND. */
public final class Expr {
    private Expr() {
    }

    /** The series values of one aggregation result, by series id. */
    @FunctionalInterface
    public interface Values {
        Double get(String seriesId);
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "expr")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = NumberValue.class, name = "number"),
            @JsonSubTypes.Type(value = NumberReference.class, name = "number-ref")})
    public interface NumberExpression {
        Double value(Values values);
    }

    public record NumberValue(@JsonProperty("value") double value) implements NumberExpression {
        public static NumberValue create(double value) {
            return new NumberValue(value);
        }

        @Override
        public Double value(Values values) {
            return value;
        }
    }

    public record NumberReference(@JsonProperty("ref") String ref) implements NumberExpression {
        public static NumberReference create(String ref) {
            return new NumberReference(ref);
        }

        @Override
        public Double value(Values values) {
            return values.get(ref);
        }
    }

    private static boolean compare(NumberExpression left, NumberExpression right, Values values, java.util.function.IntPredicate result) {
        final Double l = left.value(values);
        final Double r = right.value(values);
        return l != null && r != null && result.test(Double.compare(l, r));
    }

    public record Lesser(@JsonProperty("left") NumberExpression left, @JsonProperty("right") NumberExpression right) implements BooleanExpression {
        public static Lesser create(NumberExpression left, NumberExpression right) {
            return new Lesser(left, right);
        }

        @Override
        public boolean accept(Values values) {
            return compare(left, right, values, c -> c < 0);
        }
    }

    public record LesserEqual(@JsonProperty("left") NumberExpression left, @JsonProperty("right") NumberExpression right) implements BooleanExpression {
        public static LesserEqual create(NumberExpression left, NumberExpression right) {
            return new LesserEqual(left, right);
        }

        @Override
        public boolean accept(Values values) {
            return compare(left, right, values, c -> c <= 0);
        }
    }

    public record Greater(@JsonProperty("left") NumberExpression left, @JsonProperty("right") NumberExpression right) implements BooleanExpression {
        public static Greater create(NumberExpression left, NumberExpression right) {
            return new Greater(left, right);
        }

        @Override
        public boolean accept(Values values) {
            return compare(left, right, values, c -> c > 0);
        }
    }

    public record GreaterEqual(@JsonProperty("left") NumberExpression left, @JsonProperty("right") NumberExpression right) implements BooleanExpression {
        public static GreaterEqual create(NumberExpression left, NumberExpression right) {
            return new GreaterEqual(left, right);
        }

        @Override
        public boolean accept(Values values) {
            return compare(left, right, values, c -> c >= 0);
        }
    }

    public record Equal(@JsonProperty("left") NumberExpression left, @JsonProperty("right") NumberExpression right) implements BooleanExpression {
        public static Equal create(NumberExpression left, NumberExpression right) {
            return new Equal(left, right);
        }

        @Override
        public boolean accept(Values values) {
            return compare(left, right, values, c -> c == 0);
        }
    }

    /**
     * The stub joins conditions only with this AND; the host's conditions also have OR and NOT,
     * and arithmetic on numbers, which a stored condition using them needs and this stub cannot
     * read.
     */
    public record And(@JsonProperty("left") BooleanExpression left, @JsonProperty("right") BooleanExpression right) implements BooleanExpression {
        public static And create(BooleanExpression left, BooleanExpression right) {
            return new And(left, right);
        }

        @Override
        public boolean accept(Values values) {
            return left.accept(values) && right.accept(values);
        }
    }
}
