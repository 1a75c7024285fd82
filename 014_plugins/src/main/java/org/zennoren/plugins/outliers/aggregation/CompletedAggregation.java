/*
 * Completed form of an aggregation, adding results to the shared state and command. The JSON
 * creator reads only command and results, and state is always set to Completed whatever the input
 * holds.
 */
package org.zennoren.plugins.outliers.aggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;

@AutoValue
public abstract class CompletedAggregation implements Aggregation {
    public static final String FIELD_RESULTS = "results";

    @JsonProperty(FIELD_RESULTS)
    public abstract Results results();

    @JsonCreator
    public static CompletedAggregation create(@JsonProperty(FIELD_COMMAND) CreateAggregationCommand command,
                                              @JsonProperty(FIELD_RESULTS) Results results) {
        return new AutoValue_CompletedAggregation(State.Completed, command, results);
    }
}
