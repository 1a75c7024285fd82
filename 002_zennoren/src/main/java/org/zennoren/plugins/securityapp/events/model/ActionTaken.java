package org.zennoren.plugins.securityapp.events.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.joda.time.DateTime;

/**
 * Something a user did on a security event, kept in the event's actions-taken list. The type names
 * the kind of action and selects the class when the list is read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ProcedureStepActionTaken.class, name = ProcedureStepActionTaken.NAME)
})
public interface ActionTaken {
    String type();

    String userId();

    DateTime timestamp();
}
