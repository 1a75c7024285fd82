/*
 * Aggregation in the Creating state. Its JSON creator reads only the command and fixes the state,
 * and complete builds the Completed form, which keeps the same command and adds the given results.
 */
package org.zennoren.plugins.outliers.aggregation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;

@JsonAutoDetect
@AutoValue
public abstract class CreatingAggregation implements Aggregation {
    @JsonCreator
    public static CreatingAggregation create(@JsonProperty(FIELD_COMMAND) CreateAggregationCommand command) {
        return new AutoValue_CreatingAggregation(State.Creating, command);
    }

    public CompletedAggregation complete(Results results) {
        return CompletedAggregation.create(command(), results);
    }
}
