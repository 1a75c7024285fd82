/*
 * Supplies display titles for event procedure and procedure step GRNs by looking up the entity ID
 * in the matching service. A missing entity yields a readable error text as the title instead of
 * an exception.
 */
package org.zennoren.plugins.securityapp.events.actions;

import jakarta.inject.Inject;

import org.zennoren.events.procedures.EventProcedure;
import org.zennoren.events.procedures.EventProcedureStep;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNDescriptor;
import org.zennoren.grn.GRNDescriptorProvider;

public class EventProcedureGRNDescriptorProvider implements GRNDescriptorProvider {
    private final EventProcedureService procedureService;
    private final EventProcedureStepService stepService;

    @Inject
    public EventProcedureGRNDescriptorProvider(EventProcedureService procedureService,
                                               EventProcedureStepService stepService) {
        this.procedureService = procedureService;
        this.stepService = stepService;
    }
    @Override
    public GRNDescriptor get(GRN grn) {
        // Any GRN whose type is not the procedure type is looked up as a step.
        if (grn.grnType().equals(EventProcedureGRNTypes.EVENT_PROCEDURE)) {
            return GRNDescriptor.create(grn, this.procedureService.get(grn.entity())
                    .map(EventProcedure::title)
                    .orElse("ERROR: Event procedure for <" + grn + "> not found!"));
        } else {
            return GRNDescriptor.create(grn, this.stepService.get(grn.entity())
                    .map(EventProcedureStep::title)
                    .orElse("ERROR: Event procedure step for <" + grn + "> not found!"));
        }
    }
}
