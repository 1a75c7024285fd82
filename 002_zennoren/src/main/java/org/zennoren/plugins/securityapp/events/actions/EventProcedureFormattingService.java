/*
 * Renders event procedures for one event as plain text or HTML and builds the redirect links their
 * steps point to. Procedure titles, descriptions and action configs are treated as templates:
 * getModelMap turns an event, its definition and its message backlog into a map, and the template
 * engine fills the templates from it. Every link is rebuilt on top of the external URI field, so
 * scheme, host, port and base path all come from that one value. Combined links merge several
 * events into one alerts query or one search with a shared time range.
 */
package org.zennoren.plugins.securityapp.events.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.floreysoft.jmte.Engine;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.html.HtmlEscapers;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.client.utils.URIBuilder;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.event.EventReplayInfo;
import org.zennoren.events.notifications.EventNotificationModelData;
import org.zennoren.events.notifications.EventNotificationService;
import org.zennoren.events.procedures.ActionDto;
import org.zennoren.events.procedures.EventProcedure;
import org.zennoren.events.procedures.EventProcedureStep;
import org.zennoren.events.procedures.GoToDashboard;
import org.zennoren.events.procedures.Link;
import org.zennoren.events.procedures.PerformSearch;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.graylog2.configuration.HttpConfiguration;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.shared.bindings.providers.ObjectMapperProvider;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventProcedureFormattingService {
    private static final Logger LOG = LoggerFactory.getLogger(EventProcedureFormattingService.class);
    private final DBEventDefinitionService dbEventDefinitionService;
    private final EventNotificationService eventNotificationService;
    private final Engine templateEngine;
    private final ObjectMapperProvider objectMapperProvider;
    /**
     * Base for every generated link; its path is put in front of step paths by getCombinedPath.
     */
    private final URI httpExternalUri;

    private static final String ALERTS_PATH = "/alerts";
    private static final String EVENT_PROCEDURE_EXECUTION_PATH = ALERTS_PATH + "/event-procedure-action";

    @Inject
    public EventProcedureFormattingService(DBEventDefinitionService dbEventDefinitionService,
                                           EventNotificationService eventNotificationService,
                                           Engine templateEngine,
                                           ObjectMapperProvider objectMapperProvider,
                                           HttpConfiguration httpConfiguration,
                                           @Named("isDevelopmentServer") boolean isDevelopment
    ) {
        this.eventNotificationService = eventNotificationService;
        this.templateEngine = templateEngine;
        this.objectMapperProvider = objectMapperProvider;
        this.dbEventDefinitionService = dbEventDefinitionService;
        // In development mode the configured external URI is ignored and links point at localhost
        // port 8080.
        this.httpExternalUri = isDevelopment ? URI.create("http://localhost:8080/") : httpConfiguration.getHttpExternalUri();
    }

    /**
     * The whole assembled text is run through the template engine once at the end with one model
     * map, so step titles, descriptions and button URIs are all templated together.
     */
    public String getAsText(EventProcedure eventProcedure, EventDto eventDto) {
        final StringBuilder textBuilder = new StringBuilder();
        textBuilder.append(StringUtils.f("""
                --- [Event Procedure] ----------------------------
                Title:       %s
                Description: %s""", eventProcedure.title(), eventProcedure.description()));

        if (eventProcedure.steps() != null && !eventProcedure.steps().isEmpty()) {
            textBuilder.append("\n\n").append("Steps:");
            for (int i = 0; i < eventProcedure.steps().size(); i++) {
                final EventProcedureStep step = eventProcedure.steps().get(i);
                // Numbering is one-based: the first step renders as "1. title", followed by
                // tab-indented description and link lines.
                textBuilder.append("\n").append(StringUtils.f("%d. %s\n\t%s\n\t%s",
                        i + 1,
                        step.title(),
                        step.description(),
                        getAsText(step, eventDto)));
            }
        }
        return this.templateEngine.transform(textBuilder.toString(), getModelMap(eventDto));
    }

    /**
     * A step without an action gets an empty line; otherwise the link goes to the procedure-action
     * page rather than to the step's own target.
     */
    private String getAsText(EventProcedureStep step, EventDto eventDto) {
        if (step.action() == null) {
            return "";
        }
        return getButtonUri(step.id(), eventDto);
    }

    public String getAsHtml(EventProcedure eventProcedure, EventDto eventDto) {
        // Built once and reused for every field, so the definition lookup and backlog fetch happen
        // a single time per call.
        final Map<String, Object> modelMap = getModelMap(eventDto);
        final StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("""
                <table width="100%" border="0" cellpadding="10" cellspacing="0" style="background-color:#f9f9f9;border:none;line-height:1.2"><tbody>
                <tr style="line-height:1.5"><th colspan="3" style="background-color:#e6e6e6">Event Procedure</th></tr>
                """);
        htmlBuilder.append(StringUtils.f("""
                <tr><td width="200px">Title</td><td>%s</td></tr>
                """, renderHtmlText(eventProcedure.title(), modelMap)));
        htmlBuilder.append(StringUtils.f("""
                <tr><td>Description</td><td>%s</td></tr>
                """, renderHtmlText(eventProcedure.description(), modelMap)));

        if (eventProcedure.steps() != null && !eventProcedure.steps().isEmpty()) {
            htmlBuilder.append("<tr><td><Strong>Steps</Strong></td>\n");
            for (int i = 0; i < eventProcedure.steps().size(); i++) {
                final EventProcedureStep step = eventProcedure.steps().get(i);
                htmlBuilder.append(StringUtils.f("""
                        <tr><td>%d. %s</td><td>%s</td>
                        """, i + 1, renderHtmlText(step.title(), modelMap), renderHtmlText(step.description(), modelMap)));
                htmlBuilder.append(getAsHtml(step, eventDto));
            }
        }
        htmlBuilder.append("</tbody></table>\n");

        return htmlBuilder.toString();
    }

    /**
     * Templating happens before escaping, so values inserted from the event are escaped along with
     * the template text; a null template becomes the string "null" through Objects.toString.
     */
    private String renderHtmlText(String template, Map<String, Object> modelMap) {
        return HtmlEscapers.htmlEscaper().escape(this.templateEngine.transform(Objects.toString(template), modelMap));
    }

    private String getAsHtml(EventProcedureStep eventProcedureStep, EventDto eventDto) {
        if (eventProcedureStep.action() == null) {
            return "";
        }

        // Each known action type gets a cell with a differently labelled link, all pointing at the
        // same procedure-action URI; any other type throws, which aborts the whole HTML rendering.
        return switch (eventProcedureStep.action().config().type()) {
            case "execute_notification" -> StringUtils.f("<td><a href=\"%s\" target=\"_blank\">Execute Notification</a></td>\n",
                    getButtonUri(eventProcedureStep.id(), eventDto));
            case "go_to_dashboard" -> StringUtils.f("<td><a href=\"%s\" target=\"_blank\">Go to Dashboard</a></td>\n",
                    getButtonUri(eventProcedureStep.id(), eventDto));
            case "link" -> StringUtils.f("<td><a href=\"%s\" target=\"_blank\">Follow Link</a></td>\n",
                    getButtonUri(eventProcedureStep.id(), eventDto));
            case "perform_search" -> StringUtils.f("<td><a href=\"%s\" target=\"_blank\">Perform Search</a></td>\n",
                    getButtonUri(eventProcedureStep.id(), eventDto));
            default -> throw new IllegalArgumentException("Unknown action type: " + eventProcedureStep.action().config().type());
        };
    }

    /**
     * Without an event the step is used as stored, with its templates unfilled. The link comes
     * from the decorated step, while error messages use the original step ID.
     */
    public String getDecoratedRedirectLink(final EventProcedureStep step, final EventDto eventDto) {
        final EventProcedureStep deStep = eventDto != null ? decorateStep(step, getModelMap(eventDto)) : step;
        return buildDecoratedUri(deStep.getLink(eventDto), step.id());
    }

    public String getCombinedRedirectLink(final EventProcedureStep step, final List<EventDto> events) {
        // With no events or no action there is nothing to combine, so the undecorated single link
        // is returned.
        if (events.isEmpty() || step.action() == null) {
            return getDecoratedRedirectLink(step, null);
        }

        if ("execute_notification".equals(step.action().config().type())) {
            return buildCombinedNotificationUri(events);
        } else if ("perform_search".equals(step.action().config().type())) {
            return buildCombinedSearchUri(step, events);
        }

        // Action types other than notification and search ignore the events and return the plain
        // undecorated link.
        return getDecoratedRedirectLink(step, null);
    }

    /**
     * Points at the alerts page with an OR query over event IDs, e.g. events a1 and b2 give query
     * "id:a1 OR id:b2".
     */
    private String buildCombinedNotificationUri(final List<EventDto> events) {
        final String combinedQuery = events.stream()
                .map(e -> "id:" + e.id())
                .collect(Collectors.joining(" OR "));

        return UriBuilder.fromUri(httpExternalUri)
                .replacePath(getCombinedPath(ALERTS_PATH))
                .queryParam("query", combinedQuery)
                .build()
                .toString();
    }

    private String buildCombinedSearchUri(final EventProcedureStep step, final List<EventDto> events) {

        // Insertion order is kept and duplicates are dropped, so each distinct query appears once,
        // in the order the events were given.
        final Set<String> uniqueQueries = new LinkedHashSet<>();
        DateTime earliestStart = null;
        DateTime latestEnd = null;

        for (final EventDto event : events) {
            // Each event decorates the step with its own model map, so a templated query can
            // differ per event. The cast assumes the caller has already checked that the action is
            // a search.
            final EventProcedureStep decoratedStep = decorateStep(step, getModelMap(event));
            final PerformSearch.Config conf = (PerformSearch.Config) Objects.requireNonNull(decoratedStep.action()).config();

            if (conf.query() != null && !conf.query().isBlank()) {
                uniqueQueries.add(conf.query());
            }

            // The widest range is taken across all events: the earliest start and the latest end,
            // which may come from different events.
            if (event.replayInfo().isPresent()) {
                final EventReplayInfo rpInf = event.replayInfo().get();
                if (rpInf.timerangeStart() != null) {
                    earliestStart = (earliestStart == null || rpInf.timerangeStart().isBefore(earliestStart))
                            ? rpInf.timerangeStart() : earliestStart;
                }
                if (rpInf.timerangeEnd() != null) {
                    latestEnd = (latestEnd == null || rpInf.timerangeEnd().isAfter(latestEnd))
                            ? rpInf.timerangeEnd() : latestEnd;
                }
            }
        }

        // A single query is used as is; several are parenthesised and ORed, e.g. "a", "b", "a"
        // give "(a) OR (b)". If no event yielded a non-blank query, the join gives an empty
        // string.
        final String combinedQuery = uniqueQueries.size() == 1
                ? uniqueQueries.iterator().next()
                : uniqueQueries.stream().map(q -> "(" + q + ")").collect(Collectors.joining(" OR "));

        final UriBuilder uriBuilder = UriBuilder.fromUri(httpExternalUri)
                .replacePath(getCombinedPath("search"))
                .queryParam("q", combinedQuery);

        // An absolute range is added only when both a start and an end were found; otherwise the
        // search page gets no time parameters.
        if (earliestStart != null && latestEnd != null) {
            uriBuilder.queryParam("rangetype", "absolute");
            uriBuilder.queryParam("from", earliestStart.toString());
            uriBuilder.queryParam("to", latestEnd.toString());
        }

        return uriBuilder.build().toString();
    }

    private String buildDecoratedUri(final URIBuilder linkBuilder, final String stepId) {
        try {
            final URI stepUri = linkBuilder.build();
            return UriBuilder.fromUri(stepUri)
                    .scheme(httpExternalUri.getScheme())
                    .port(httpExternalUri.getPort())
                    .host(httpExternalUri.getHost())
                    .replacePath(getCombinedPath(stepUri.getPath()))
                    .build()
                    .toString();
        } catch (Exception e) {
            // Any failure, including an unparsable link, is logged and then surfaced to the HTTP
            // caller as a bad request.
            final String error = StringUtils.f("Error creating redirect link for step ID [%s].", stepId);
            LOG.error(error, e);
            throw new BadRequestException(error);
        }
    }

    /**
     * Alerts page filtered to one event; a null ID gives the unfiltered alerts page.
     */
    public String getFallbackUri(final String eventId) {
        final UriBuilder linkUri = UriBuilder.fromUri(httpExternalUri)
                .replacePath(getCombinedPath(ALERTS_PATH));
        if (eventId != null) {
            linkUri.queryParam("query", "id:" + eventId);
        }
        return linkUri.build().toString();
    }

    /**
     * Returns a copy with title, description and every step filled from the event's model map; a
     * null step list stays null.
     */
    public EventProcedure decorateForEvent(EventProcedure eventProcedure, EventDto eventDto) {
        final Map<String, Object> modelMap = getModelMap(eventDto);

        return eventProcedure.toBuilder()
                .title(templateEngine.transform(eventProcedure.title(), modelMap))
                .description(templateEngine.transform(eventProcedure.description(), modelMap))
                .steps(eventProcedure.steps() == null ? null : eventProcedure.steps().stream().map(step -> decorateStep(step, modelMap)).toList())
                .build();
    }

    private EventProcedureStep decorateStep(EventProcedureStep step, Map<String, Object> modelMap) {
        return step.toBuilder()
                .title(templateEngine.transform(step.title(), modelMap))
                .description(templateEngine.transform(step.description(), modelMap))
                .action(decorateAction(step.action(), modelMap))
                .build();
    }

    /**
     * Only search, link and dashboard configs carry templated fields; other config types, such as
     * notifications, are returned unchanged.
     */
    private ActionDto decorateAction(@Nullable ActionDto action, Map<String, Object> modelMap) {
        if (action == null) {
            return null;
        }

        if (action.config() instanceof PerformSearch.Config config) {
            return action.toBuilder()
                    .config(config.toBuilder()
                            .query(this.templateEngine.transform(config.query(), modelMap))
                            .parameters(decorateParameters(config.parameters(), modelMap))
                            .build())
                    .build();
        } else if (action.config() instanceof Link.Config config) {
            return action.toBuilder()
                    .config(config.toBuilder()
                            .link(this.templateEngine.transform(config.link(), modelMap))
                            .build())
                    .build();
        } else if (action.config() instanceof GoToDashboard.Config config) {
            return action.toBuilder()
                    .config(config.toBuilder()
                            .parameters(decorateParameters(config.parameters(), modelMap))
                            .build())
                    .build();
        } else {
            return action;
        }
    }

    /**
     * Only values are templated and keys are kept; a null parameter map becomes an empty immutable
     * map.
     */
    private Map<String, String> decorateParameters(Map<String, String> templatedParameters, Map<String, Object> modelMap) {
        if (templatedParameters == null) {
            return Map.of();
        }

        return templatedParameters.entrySet().stream()
                .map(e -> Map.entry(e.getKey(), this.templateEngine.transform(e.getValue(), modelMap)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * With no event the model holds only the external URI. Otherwise each call loads the event
     * definition and its message backlog, so callers that loop over events repeat this work for
     * every event.
     */
    private Map<String, Object> getModelMap(EventDto eventDto) {
        if (eventDto == null) {
            return Map.of("http_external_uri", httpExternalUri);
        }

        // A missing definition is passed on as null instead of failing.
        final EventDefinitionDto eventDefinitionDto = dbEventDefinitionService.get(eventDto.eventDefinitionId()).orElse(null);
        final ImmutableList<MessageSummary> backlog = this.eventNotificationService.getBacklogForEvent(eventDefinitionDto, eventDto);
        final EventNotificationModelData modelData = EventNotificationModelData.of(eventDefinitionDto, null, eventDto, backlog);

        // The UTC mapper makes dates in the model serialise in UTC, and converting to a plain map
        // gives the template engine a structure it can read by key.
        final ObjectMapper objectMapper = objectMapperProvider.getForTimeZone(DateTimeZone.UTC);
        return objectMapper.convertValue(modelData, TypeReferences.MAP_STRING_OBJECT);
    }

    /**
     * Target of the text and HTML buttons: the procedure-action page with the step ID and, when
     * known, the event ID as query parameters.
     */
    private String getButtonUri(String stepId, EventDto eventDto) {
        final UriBuilder linkUri = UriBuilder.fromUri(httpExternalUri)
                .replacePath(getCombinedPath(EVENT_PROCEDURE_EXECUTION_PATH))
                .queryParam("stepId", stepId);
        if (eventDto != null) {
            linkUri.queryParam("eventId", eventDto.id());
        }
        return linkUri.build().toString();
    }

    /**
     * Builds a smaller model from the event alone, without loading the definition or backlog. A
     * null title becomes an empty string, and fields, group-by fields and scores are included only
     * when present.
     */
    public Map<String, Object> buildEventModelMap(EventDto eventDto, String eventDefinitionTitle) {
        final Map<String, Object> modelMap = new HashMap<>();
        modelMap.put("event_definition_title", eventDefinitionTitle != null ? eventDefinitionTitle : "");
        modelMap.put("event_definition_id", eventDto.eventDefinitionId());

        final Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("id", eventDto.id());
        eventMap.put("message", eventDto.message());
        eventMap.put("source", eventDto.source());
        eventMap.put("key", eventDto.key());
        eventMap.put("priority", eventDto.priority());
        eventMap.put("alert", eventDto.alert());
        eventMap.put("event_definition_id", eventDto.eventDefinitionId());
        eventMap.put("event_definition_type", eventDto.eventDefinitionType());
        if (eventDto.fields() != null) {
            eventMap.put("fields", eventDto.fields());
        }
        if (eventDto.groupByFields() != null) {
            eventMap.put("group_by_fields", eventDto.groupByFields());
        }
        if (eventDto.scores() != null) {
            eventMap.put("scores", eventDto.scores());
        }

        modelMap.put("event", eventMap);

        return modelMap;
    }

    /**
     * Plain pass-through to the template engine, for models such as the one from
     * buildEventModelMap.
     */
    public String renderTemplate(String template, Map<String, Object> modelMap) {
        return templateEngine.transform(template, modelMap);
    }

    /**
     * Joins the external URI path (without its trailing slash) and the step path (with a leading slash).
     * Ex: external path: /application/, step path: /step => final path: /application/step.
     */
    @VisibleForTesting
    String getCombinedPath(final String stepPath) {
        final String externalPath = httpExternalUri.getPath();
        // A root path "/" becomes empty, so a step path /search stays /search.
        final String externalUriPart = externalPath.endsWith("/") ? externalPath.substring(0, externalPath.length() -1) : externalPath;
        // A step path without a leading slash, such as "search", gets one added.
        final String stepUriPart = stepPath.startsWith("/") ? stepPath : "/" + stepPath;
        return externalUriPart + stepUriPart;
    }
}
