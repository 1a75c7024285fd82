/*
 * Defines the JSON shape shared by aggregations in their two lifecycle states, Creating and
 * Completed. Jackson reads the existing "state" property to choose the concrete class, so the type
 * names in the subtype list must match the State constant names that state() writes.
 */
package org.zennoren.plugins.outliers.aggregation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = Aggregation.FIELD_STATE
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = CreatingAggregation.class, name = "Creating"),
        @JsonSubTypes.Type(value = CompletedAggregation.class, name = "Completed")
})
public interface Aggregation {
    String FIELD_STATE = "state";
    String FIELD_COMMAND = "command";

    enum State {
        Creating,
        Completed
    }

    @JsonProperty(FIELD_STATE)
    State state();

    @JsonProperty(FIELD_COMMAND)
    CreateAggregationCommand command();
}
