package org.zennoren.plugins.securityapp.events.actions;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.procedures.EventProcedureStep;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureActionResource.BulkActionResponse;
import org.zennoren.plugins.securityapp.events.model.ProcedureStepActionTaken;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventUpsert;
import org.graylog2.shared.utilities.ExceptionUtils;

/**
 * Runs the action of an event procedure step for one or more events: it records on each security
 * event that the step was taken, and returns the link the action leads to.
 */
public class EventProcedureActionService {
    private final EventProcedureStepService stepService;
    private final EventProcedureFormattingService formattingService;
    private final SecurityEventService securityEventService;

    @Inject
    public EventProcedureActionService(EventProcedureStepService stepService,
                                       EventProcedureFormattingService formattingService,
                                       SecurityEventService securityEventService) {
        this.stepService = stepService;
        this.formattingService = formattingService;
        this.securityEventService = securityEventService;
    }

    /**
     * Without an event the step's own link is returned. With one, the link is templated against the
     * event and the step is recorded as taken on it. A step without an action leads to the alerts
     * page of the event.
     */
    public String handleAction(String eventId, String stepId, Subject subject) {
        final EventProcedureStep step = getStep(stepId);
        if (eventId == null) {
            return step.action() == null ? formattingService.getFallbackUri(null) : formattingService.getDecoratedRedirectLink(step, null);
        }
        final SecurityEvent securityEvent = recordActionTaken(eventId, stepId, subject);
        return step.action() == null
                ? formattingService.getFallbackUri(eventId)
                : formattingService.getDecoratedRedirectLink(step, securityEvent.event());
    }

    /**
     * Records the step on every event it can; an event that fails is reported in the errors and
     * left out of the combined link.
     */
    public BulkActionResponse handleBulkAction(String stepId, List<String> eventIds, Subject subject) {
        final EventProcedureStep step = getStep(stepId);
        final List<EventDto> events = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        for (String eventId : eventIds) {
            try {
                events.add(recordActionTaken(eventId, stepId, subject).event());
            } catch (Exception e) {
                errors.add(eventId + ": " + ExceptionUtils.getRootCauseMessage(e));
            }
        }
        final String redirectUri = step.action() == null || events.isEmpty() ? null : formattingService.getCombinedRedirectLink(step, events);
        return new BulkActionResponse(redirectUri, events.size(), errors);
    }

    private EventProcedureStep getStep(String stepId) {
        return stepService.get(stepId).orElseThrow(() -> new NotFoundException("Could not find step with id " + stepId));
    }

    private SecurityEvent recordActionTaken(String eventId, String stepId, Subject subject) {
        final SecurityEventUpsert upsert = securityEventService.getOrCreateDefault(eventId, subject);
        securityEventService.addActionTaken(upsert.securityEvent(), new ProcedureStepActionTaken(String.valueOf(subject.getPrincipal()), stepId));
        return upsert.securityEvent();
    }
}
