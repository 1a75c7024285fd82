// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor.aggregation;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.annotation.Nullable;
import org.zennoren.events.conditions.BooleanExpression;

/** The condition an aggregation result must meet to make an event; none means every result does. */
public record AggregationConditions(@JsonProperty("expression") @Nullable BooleanExpression expression) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private BooleanExpression expression;

        public Builder expression(BooleanExpression expression) {
            this.expression = expression;
            return this;
        }

        public AggregationConditions build() {
            return new AggregationConditions(expression);
        }
    }
}
