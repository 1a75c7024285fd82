/*
 * Declares the GRN types for event procedures and their steps and registers both through the type
 * provider.
 */
package org.zennoren.plugins.securityapp.events.actions;

import java.util.Set;

import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypeProvider;

public class EventProcedureGRNTypes implements GRNTypeProvider {
    public static final GRNType EVENT_PROCEDURE = GRNType.create("event_procedure");
    public static final GRNType EVENT_PROCEDURE_STEP = GRNType.create("event_procedure_step");

    @Override
    public Set<GRNType> getTypes() {
        return Set.of(EVENT_PROCEDURE, EVENT_PROCEDURE_STEP);
    }
}
