/*
 * Builds AI output for an investigation along two paths. The summary path loads the investigation
 * and returns the stored summary while it is current; otherwise it renders a FreeMarker prompt
 * from the selected logs and events, sends it to the AI proxy as a Bedrock request and stores the
 * generated text. The report path turns every log and event into an InvestigationReportRequest,
 * posts it as JSON and decodes the reply. Both paths share createRequest and need at least three
 * logs. All instances share one static FreeMarker configuration, which each constructor call sets
 * up again.
 */
package org.zennoren.plugins.securityapp.investigations.ai.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.rholder.retry.RetryException;

import freemarker.cache.NullCacheStorage;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.plugins.aiservice.AIProxyClient;
import org.zennoren.plugins.aiservice.response.BedrockResponse;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.ai.request.AdditionalField;
import org.zennoren.plugins.securityapp.investigations.ai.request.EventDefinitionEntry;
import org.zennoren.plugins.securityapp.investigations.ai.request.EventEntry;
import org.zennoren.plugins.securityapp.investigations.ai.request.InvestigationReportRequest;
import org.zennoren.plugins.securityapp.investigations.ai.request.LogEntry;
import org.zennoren.plugins.securityapp.investigations.ai.response.InvestigationReportResponse;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationDetails;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationSummary;
import org.zennoren.plugins.securityapp.investigations.rest.SummaryRequestParameters;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.indexer.messages.DocumentNotFoundException;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.Message;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvestigationSummaryServiceImpl implements InvestigationSummaryService {
    /**
     * Endpoint name passed to the AI proxy when posting a report request.
     */
    private static final String INV_REPORT = "investigation_report";
    public static final String FTL_EXT = ".ftl";
    public static final String DEFAULT_TEMPLATE = "default" + FTL_EXT;
    private static final Logger LOG = LoggerFactory.getLogger(InvestigationSummaryServiceImpl.class);
    /**
     * Checked against the investigation's total log count before any log selection; an
     * investigation with 2 logs is refused with 400 Bad Request.
     */
    private static final int MINIMAL_NUMBER_OF_LOGS_FOR_AI_REPORT = 3;

    private final InvestigationService investigationService;
    private final AIProxyClient aiProxyClient;
    private final Messages messages;
    private final DBEventDefinitionService eventDefinitionService;
    private final ObjectMapper objectMapper;
    public static final String TEMPLATE_BASE_PATH = "/org/zennoren/plugins/securityapp/investigationSummaryTemplates/";
    //noinspection deprecation
    private static final Configuration freemarkerConfiguration = new Configuration(Configuration.VERSION_2_3_28);

    /**
     * The FreeMarker configuration is static, so every construction applies these same settings to
     * the one shared object, and all templates compiled afterwards use them.
     */
    @Inject
    public InvestigationSummaryServiceImpl(InvestigationService investigationService,
                                           Messages messages,
                                           DBEventDefinitionService eventDefinitionService,
                                           AIProxyClient aiProxyClient,
                                           ObjectMapper objectMapper) {
        this.investigationService = investigationService;
        this.aiProxyClient = aiProxyClient;
        this.messages = messages;
        this.eventDefinitionService = eventDefinitionService;
        this.objectMapper = objectMapper;
        freemarkerConfiguration.setDefaultEncoding("UTF-8");
        // Template errors propagate as TemplateException, which formatInvestigation catches and
        // logs itself, so FreeMarker's own logging of them is switched off.
        freemarkerConfiguration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        freemarkerConfiguration.setLogTemplateExceptions(false);
        freemarkerConfiguration.setClassForTemplateLoading(InvestigationSummaryServiceImpl.class, TEMPLATE_BASE_PATH);
        // With no cache storage, each getTemplate call reads and parses the template from the
        // classpath again.
        freemarkerConfiguration.setCacheStorage(new NullCacheStorage());
        // A prompt from the request is compiled with this configuration: it may render the model but reach no Java class.
        freemarkerConfiguration.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
        // Turning off the api built-in keeps templates from reaching the Java API of objects in
        // the model.
        freemarkerConfiguration.setAPIBuiltinEnabled(false);
    }

    /**
     * Resolves the name under TEMPLATE_BASE_PATH on the classpath, so "default.ftl" loads
     * TEMPLATE_BASE_PATH + "default.ftl"; a missing template raises an IOException.
     */
    @Override
    public Template getTemplate(String templateRelPath) throws IOException {
        return freemarkerConfiguration.getTemplate(templateRelPath);
    }


    /**
     * Renders the summary prompt and returns empty when the template cannot be loaded, parsed or
     * rendered; a NotFoundException from fetching logs is not caught here and propagates.
     */
    private Optional<String> formatInvestigation(InvestigationDetails investigation, SummaryRequestParameters metaData) {
        try (StringWriter writer = new StringWriter()) {
            Template template;
            // A non-empty prompt in the request is compiled as the template itself; its name only
            // labels it, kept distinct by the current UTC time.
            if (metaData != null && metaData.prompt() != null && !metaData.prompt().isEmpty()) {
                template = new Template("user_provided_template_" + DateTime.now(DateTimeZone.UTC), new StringReader(metaData.prompt()), freemarkerConfiguration);
            } else {
                // Otherwise the template name gets the .ftl extension, e.g. "brief" loads
                // "brief.ftl"; missing parameters or a missing name fall back to default.ftl.
                String templateRelPath = (metaData == null || metaData.template() == null) ? DEFAULT_TEMPLATE : metaData.template() + FTL_EXT;
                template = getTemplate(templateRelPath);
            }

            // The model is built before processing starts, so every log is fetched first; the
            // template reads the request through the single variable investigation.
            template.process(createModel(investigation, metaData), writer);

            final String renderedTemplate = writer.toString();
            LOG.info("Request: {}", renderedTemplate);
            return Optional.of(renderedTemplate);
        } catch (TemplateException | IOException e) {
            LOG.error("Could not render prompt: " + e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * A null or empty selection means no filter: [] keeps every entry, ["a"] keeps only id "a".
     */
    private boolean findInListOrTrueIfEmpty(List<String> ids, String id) {
        return ids == null || ids.isEmpty() || ids.contains(id);
    }

    private Map<String, Object> createModel(InvestigationDetails investigationDetails,
                                            SummaryRequestParameters metaData) {
        return Map.of("investigation", createRequest(investigationDetails, metaData));
    }

    /**
     * With null parameters every log and event is kept; otherwise the logs and events lists in the
     * parameters select entries by id.
     */
    private InvestigationReportRequest createRequest(InvestigationDetails investigationDetails, SummaryRequestParameters metaData) {
        List<LogEntry> logs = getLogs(investigationDetails, metaData);
        List<EventEntry> events = investigationDetails.events()
                .stream()
                .filter(n -> metaData == null || findInListOrTrueIfEmpty(metaData.events(), n.id()))
                .flatMap(e -> eventDefinitionService.get(e.eventDefinitionId()).map(ed -> new EventEntry(
                        e.eventTimestamp().toString(),
                        ed.title(),
                        e.fields().entrySet()
                                .stream()
                                .map(entry -> new AdditionalField(entry.getKey(), entry.getValue().toString()))
                                .toList(),
                        new EventDefinitionEntry(ed.description(), List.of())
                )).stream())
                .toList();
        return new InvestigationReportRequest(logs, events);
    }

    /**
     * Fetches each selected log by id and index, orders them oldest first and turns field values
     * into text; one log that cannot be fetched aborts the whole request with a NotFoundException
     * naming it.
     */
    List<LogEntry> getLogs(InvestigationDetails investigationDetails, SummaryRequestParameters metaData) {
        return investigationDetails.logs()
                .stream()
                .filter(n -> metaData == null || findInListOrTrueIfEmpty(metaData.logs(), n.id()))
                .map(l -> {
                    try {
                        return messages.get(l.id(), l.index()).getMessage();
                    } catch (IOException | DocumentNotFoundException ex) {
                        throw new NotFoundException("Investigation contains log that cannot be fetched from the search engine: " + l.id());
                    }
                })
                .sorted(Comparator.comparing(Message::getTimestamp))
                .map(message -> new LogEntry(
                        message.getTimestamp().toString(),
                        message.getMessage(),
                        message.getFields()
                                .entrySet()
                                .stream()
                                .map(entry -> new AdditionalField(entry.getKey(), entry.getValue().toString()))
                                .collect(Collectors.toList())
                ))
                .toList();
    }

    /**
     * Each generation setting falls back to its default on its own: with only temperature 0.5
     * given, the result is length 2048, temperature 0.5, top-p 0.9.
     */
    private AIProxyClient.BedrockRequest createBedrockRequest(String prompt, SummaryRequestParameters.AIParameters metaData) {
        int maxGenLength = metaData != null && metaData.maxGenLength() != null ? metaData.maxGenLength() : 2048;
        float temperature = metaData != null && metaData.temperature() != null ? metaData.temperature() : 0.1f;
        float topP = metaData != null && metaData.topP() != null ? metaData.topP() : 0.9f;

        return new AIProxyClient.BedrockRequest(
                prompt,
                maxGenLength,
                temperature,
                topP);
    }


    /**
     * Any failure of the AI call is logged and turned into an empty result instead of an
     * exception.
     */
    Optional<BedrockResponse> runRequest(String prompt, SummaryRequestParameters.AIParameters metaData) {
        try {
            return aiProxyClient.request(createBedrockRequest(prompt, metaData));
        } catch (IOException | ExecutionException e) {
            LOG.error("Call failed: " + e.getMessage(), e);
            return Optional.empty();
        } catch (RetryException rex) {
            final Throwable cause = rex.getCause();
            LOG.error("Call failed: " + cause.getMessage(), cause);
            return Optional.empty();
        }
    }

    /**
     * True only when parameters are given and ask for the stored summary to be discarded.
     */
    private boolean invalidateSummaryCache(SummaryRequestParameters metaData) {
        return metaData != null && metaData.invalidateCachedSummary();
    }

    @Override
    @Deprecated
    public InvestigationSummary getSummaryFor(String investigationId,
                                              SummaryRequestParameters summaryRequestParameters,
                                              Subject subject,
                                              SearchUser searchUser) {
        InvestigationDetails investigation = investigationService.getInvestigation(investigationId, subject, searchUser, true);
        if (investigation.logs().size() < MINIMAL_NUMBER_OF_LOGS_FOR_AI_REPORT) {
            throw new BadRequestException("Investigation does not contain sufficient number of logs, AI report cannot be generated.");
        }

        // A stored summary stamped at or after updatedAt is returned as is; a null stamp, one
        // before updatedAt, or a requested invalidation leads to a new generation.
        if (!invalidateSummaryCache(summaryRequestParameters) && investigation.summaryUpdatedAt() != null && !investigation.summaryUpdatedAt().isBefore(investigation.updatedAt())) {
            return new InvestigationSummary(investigation.summary());
        }

        // A rendering failure or an empty AI reply both end in NoSuchElementException from
        // orElseThrow; the parameters go into the summary only when given.
        InvestigationSummary summary = formatInvestigation(investigation, summaryRequestParameters)
                .flatMap(r -> runRequest(r, summaryRequestParameters != null ? summaryRequestParameters.aiParameters() : null))
                .map(r -> summaryRequestParameters != null ?
                        new InvestigationSummary(r.generation(), summaryRequestParameters)
                        :
                        new InvestigationSummary(r.generation())
                )
                .orElseThrow();
        // Only a freshly generated summary is stored; the cached branch above returns before this.
        investigationService.updateSummary(investigationId, summary.summary());
        LOG.info("Response: {}", summary.summary());
        return summary;
    }

    @Override
    public InvestigationReportResponse getInvestigationReport(String investigationId, Subject subject, SearchUser searchUser) {
        // Same log threshold as the summary path, but without parameters, so every log and event
        // is sent and no template is rendered.
        InvestigationDetails investigation = investigationService.getInvestigation(investigationId, subject, searchUser, true);
        if (investigation.logs().size() < MINIMAL_NUMBER_OF_LOGS_FOR_AI_REPORT) {
            throw new BadRequestException("Investigation does not contain sufficient number of logs, AI report cannot be generated.");
        }

        try {
            // An empty reply makes orElseThrow throw NoSuchElementException, which the catches
            // below do not intercept.
            return request(createRequest(investigation, null), searchUser.username())
                    .orElseThrow();
        } catch (IOException | ExecutionException e) {
            LOG.error("Call failed: " + e.getMessage(), e);
        } catch (RetryException rex) {
            final Throwable cause = rex.getCause();
            LOG.error("Call failed: " + cause.getMessage(), cause);
        }

        // Reached only after a logged call failure, so every failure of the call reaches the
        // caller as NoSuchElementException.
        throw new NoSuchElementException();
    }

    /**
     * Serializes the request under its records' JSON keys, not their toString text, and posts it
     * to the report endpoint for the given user. A reply that cannot be decoded is logged and
     * yields empty; call failures propagate as checked exceptions.
     */
    public Optional<InvestigationReportResponse> request(InvestigationReportRequest invRepRequest, String username) throws IOException, ExecutionException, RetryException {
        final byte[] body = objectMapper.writeValueAsBytes(invRepRequest);
        return aiProxyClient.postRequest(INV_REPORT, username, body)
                .flatMap(res -> {
                    try {
                        return Optional.of(objectMapper.readValue(res, InvestigationReportResponse.class));
                    } catch (IOException e) {
                        LOG.error("Could not decode response: " + e.getMessage(), e);
                        return Optional.empty();
                    }
                });
    }
}
