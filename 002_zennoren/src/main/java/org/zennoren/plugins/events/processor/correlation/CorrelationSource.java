/*
 * An immutable triple naming one source event definition of a correlation. Jackson creates it
 * through create(). None of the three properties is nullable, so a JSON field that is left out
 * arrives as null and the constructor behind create() rejects it with NullPointerException.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * One event definition whose events feed a correlation: its title, its processor type and its id.
 */
@AutoValue
public abstract class CorrelationSource {
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_EVENT_DEFINITION_TYPE = "event_definition_type";
    private static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_EVENT_DEFINITION_TYPE)
    public abstract String eventDefinitionType();

    @JsonProperty(FIELD_EVENT_DEFINITION_ID)
    public abstract String eventDefinitionId();

    /**
     * Takes the fields positionally, in the order title, type, id. A caller in code must keep to
     * that order, since all three are Strings.
     */
    @JsonCreator
    public static CorrelationSource create(@JsonProperty(FIELD_TITLE) String title,
                                           @JsonProperty(FIELD_EVENT_DEFINITION_TYPE) String eventDefinitionType,
                                           @JsonProperty(FIELD_EVENT_DEFINITION_ID) String eventDefinitionId) {
        return new AutoValue_CorrelationSource(title, eventDefinitionType, eventDefinitionId);
    }
}
