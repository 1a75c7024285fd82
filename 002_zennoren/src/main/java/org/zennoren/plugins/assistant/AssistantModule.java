/*
 * Wires the assistant feature into dependency injection. It exposes the REST resource, binds both
 * service interfaces to their implementations, registers WidgetSummaryRequest as a Jackson subtype
 * and adds the assistant audit event types.
 */
package org.zennoren.plugins.assistant;

import org.zennoren.plugins.assistant.audit.AssistantEventTypes;
import org.zennoren.plugins.assistant.models.WidgetSummaryRequest;
import org.zennoren.plugins.assistant.rest.AssistantResource;
import org.zennoren.plugins.views.ViewsModule;

public class AssistantModule extends ViewsModule {
    @Override
    protected void configure() {
        addRestResource(AssistantResource.class);
        bind(AssistantService.class).to(AssistantServiceImpl.class);
        bind(AssistantHistoryService.class).to(AssistantHistoryServiceImpl.class);

        registerJacksonSubtype(WidgetSummaryRequest.class);

        addAuditEventTypes(AssistantEventTypes.class);
    }
}
