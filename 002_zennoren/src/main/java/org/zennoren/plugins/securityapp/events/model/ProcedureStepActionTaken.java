package org.zennoren.plugins.securityapp.events.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Represents an action taken for a procedure step in the context of a security event.
 *
 * @param type the type of action; "procedure_step" when created with the short constructor.
 * @param userId the ID of the user who took the action.
 * @param timestamp the time when the action was taken; the current UTC time with the short constructor.
 * @param stepId the ID of the procedure step that was acted upon.
 */
public record ProcedureStepActionTaken(String type, String userId, DateTime timestamp,
                                       String stepId) implements ActionTaken {
    public static final String NAME = "procedure_step";

    /**
     * The short form fixes type to NAME and stamps the current UTC time, so two calls at different
     * moments give unequal records.
     */
    public ProcedureStepActionTaken(String userId, String stepId) {
        this(NAME, userId, DateTime.now(DateTimeZone.UTC), stepId);
    }
}
