/*
 * Builds an AI-generated summary of an investigation and stores it back on that investigation.
 * getSummaryFor loads the investigation and returns its stored summary when that summary is not
 * older than the investigation and no refresh was asked for. Otherwise it takes the license token,
 * renders a FreeMarker template over the selected logs and events, posts the prompt and generation
 * settings as JSON to the configured URL, decodes the reply and saves its generation text. Each
 * step yields an Optional, so a failure while rendering, calling or decoding leaves the chain
 * empty, and getSummaryFor then throws.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.cache.NullCacheStorage;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.NotAuthorizedException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseService;
import org.zennoren.plugins.securityapp.TooManyRequestsException;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationDetails;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationSummary;
import org.zennoren.plugins.securityapp.investigations.rest.SummaryRequestParameters;
import org.zennoren.plugins.views.search.errors.PermissionException;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.indexer.messages.Messages;

public class InvestigationSummaryServiceImpl implements InvestigationSummaryService {

    private final InvestigationService investigationService;
    private final LicenseManager licenseManager;
    private final LicenseService licenseService;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Endpoint that every prompt is posted to, injected under the name security_app_ai_proxy_url.
     */
    private final String serviceUrl;
    private final Messages messages;
    private final DBEventDefinitionService eventDefinitionService;
    private final static MediaType CONTENT_TYPE = MediaType.parse("application/json");
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(InvestigationSummaryServiceImpl.class);

    /**
     * Classpath folder that template names are resolved against; formatInvestigation appends .ftl
     * to the requested name.
     */
    public static final String TEMPLATE_BASE_PATH = "/org/zennoren/plugins/securityapp/investigationSummaryTemplates/";

    /**
     * Serialized with the injected ObjectMapper into the POST body that runRequest sends.
     */
    record BedrockRequest(String prompt, Integer maxGenLength, Float temperature, Float topP) {
    }

    /**
     * Decoding target for the reply body; only generation is used to build the summary.
     */
    record BedrockResponse(String generation, Integer promptTokenCount, Integer generationTokenCount, String stopReason) {
    }

    /**
     * Static, so the settings applied in the constructor are shared by every instance of this
     * class.
     */
    private static final Configuration freemarkerConfiguration = new Configuration(Configuration.VERSION_2_3_28);

    @Inject
    public InvestigationSummaryServiceImpl(InvestigationService investigationService, LicenseManager licenseManager, LicenseService licenseService, OkHttpClient httpClient, ObjectMapper objectMapper, Messages messages, DBEventDefinitionService eventDefinitionService, @Named("security_app_ai_proxy_url") String serviceUrl) {
        this.investigationService = investigationService;
        this.licenseManager = licenseManager;
        this.licenseService = licenseService;
        this.objectMapper = objectMapper;
        this.serviceUrl = serviceUrl;
        this.messages = messages;
        this.eventDefinitionService = eventDefinitionService;

        freemarkerConfiguration.setDefaultEncoding("UTF-8");
        // Template errors surface as TemplateException, which formatInvestigation catches, logs
        // and turns into an empty result.
        freemarkerConfiguration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        freemarkerConfiguration.setLogTemplateExceptions(false);
        freemarkerConfiguration.setClassForTemplateLoading(InvestigationSummaryServiceImpl.class, InvestigationSummaryServiceImpl.TEMPLATE_BASE_PATH);
        // With NullCacheStorage, nothing is cached, so each getTemplate call loads and parses the
        // template again.
        freemarkerConfiguration.setCacheStorage(new NullCacheStorage());

        // Derives a client with 60-second connect and read timeouts; the other settings come from
        // the injected client.
        final var builder = httpClient.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS);
        this.httpClient = builder.build();
    }

    private Optional<String> formatInvestigation(InvestigationDetails investigation, SummaryRequestParameters metaData) {
        // For example, a requested template "brief" resolves to brief.ftl; without parameters or a
        // template name, default.ftl is used.
        final String templateRelPath = metaData != null && metaData.template() != null ? metaData.template() + ".ftl" : "default.ftl";

        try (final StringWriter writer = new StringWriter()) {
            final Template template = freemarkerConfiguration.getTemplate(templateRelPath);
            // The model has one variable, investigation, whose toString gives the logs-then-events
            // text.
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
     * A null or empty selection means no filter, so every id passes; otherwise only the listed ids
     * pass.
     */
    private boolean findInListOrTrueIfEmpty(List<String> ids, String id) {
        return ids == null || ids.isEmpty() || ids.contains(id);
    }

    private Map<String, Object> createModel(InvestigationDetails investigationDetails, SummaryRequestParameters metaData) {
        // Each selected log is read from its index by id and index; a lookup that throws
        // IOException becomes a placeholder log, so the prompt still counts it.
        final List<InvestigationSummaryService.Log> logs = investigationDetails.logs().stream()
                .filter(n -> metaData == null || findInListOrTrueIfEmpty(metaData.logs(), n.id()))
                .map(l -> {
                    try {
                        final var message = messages.get(l.id(), l.index()).getMessage();
                        return new InvestigationSummaryService.Log(message.getMessage(), message.getFields());
                    } catch (IOException e) {
                        return new InvestigationSummaryService.Log("Message not found in index.", Map.of());
                    }
                }).toList();

        // Events whose definition is not found are dropped, unlike logs; title and description
        // come from the definition, the timestamp from the investigation's event.
        final List<InvestigationSummaryService.Event> events = investigationDetails.events().stream()
                .filter(n -> metaData == null || findInListOrTrueIfEmpty(metaData.events(), n.id()))
                .map(e -> eventDefinitionService.get(e.eventDefinitionId())
                        .map(ed -> new InvestigationSummaryService.Event(ed.title(), ed.description(), e.eventTimestamp())))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();

        final Map<String, Object> root = new HashMap<>();
        root.put("investigation", new InvestigationSummaryService.Investigation(logs, events));
        return root;
    }

    private Optional<BedrockRequest> createBedrockRequest(String prompt, SummaryRequestParameters.AIParameters metaData) {
        // Each setting falls back on its own; for example, parameters giving only temperature 0.2
        // yield 512, 0.2 and 0.9.
        final var maxGenLength = metaData != null && metaData.maxGenLength() != null ? metaData.maxGenLength() : 512;
        final var temperature = metaData != null && metaData.temperature() != null ? metaData.temperature() : 0.5f;
        final var topP = metaData != null && metaData.topP() != null ? metaData.topP() : 0.9f;
        // Always present; the Optional only lets this step sit in the flatMap chain.
        return Optional.of(new BedrockRequest(prompt, maxGenLength, temperature, topP));
    }

    private Optional<String> runRequest(String authToken, BedrockRequest bedrockRequest) {
        try {
            final byte[] body = objectMapper.writeValueAsBytes(bedrockRequest);
            final var request = new okhttp3.Request.Builder()
                    .url(serviceUrl)
                    .addHeader("Authorization", "Bearer " + authToken)
                    .addHeader("accept", "application/json")
                    .post(RequestBody.create(body, CONTENT_TYPE))
                    .build();
            // Synchronous call, bounded by the 60-second timeouts set in the constructor.
            final Response response = httpClient.newCall(request).execute();

            // A 401 is mapped to PermissionException and a 429 to TooManyRequestsException, which
            // carries the reply body.
            if (response.code() == jakarta.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode()) {
                throw new PermissionException("Your License is not valid.");
            }
            if (response.code() == jakarta.ws.rs.core.Response.Status.TOO_MANY_REQUESTS.getStatusCode()) {
                throw new TooManyRequestsException(response.body().string());
            }

            // Any other status has its body returned unchanged, so parseResponse receives those
            // bodies as well.
            final var result = response.body() != null ? Optional.of(response.body().string()) : Optional.<String>empty();
            response.close();
            return result;
        } catch (IOException e) {
            LOG.error("Call failed: " + e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * A body that cannot be decoded as BedrockResponse is logged and yields empty.
     */
    private Optional<BedrockResponse> parseResponse(String response) {
        try {
            return Optional.of(objectMapper.readValue(response, BedrockResponse.class));
        } catch (IOException e) {
            LOG.error("Could not decode response: " + e.getMessage(), e);
        }
        return Optional.empty();
    }

    /**
     * A refresh happens only when parameters exist and ask for one; a request without a body keeps
     * the cache.
     */
    private boolean invalidateSummaryCache(SummaryRequestParameters metaData) {
        return metaData != null && metaData.invalidateCachedSummary();
    }

    @Override
    public InvestigationSummary getSummaryFor(String investigationId,
                                              SummaryRequestParameters summaryRequestParameters,
                                              Subject subject,
                                              SearchUser searchUser) {
        final var investigation = investigationService.getInvestigation(investigationId, subject, searchUser);

        // Reuse the stored summary unless it is outdated or a refresh was requested
        if (!invalidateSummaryCache(summaryRequestParameters) && investigation.summaryUpdatedAt() != null && !investigation.summaryUpdatedAt().isBefore(investigation.updatedAt())) {
            // A summary time equal to the investigation's update time still counts as current; for
            // example, a summary at 10:05 with an update at 10:10 is regenerated.
            return new InvestigationSummary(investigation.summary());
        }

        // The token comes from any license whose subject is /license/security; if there is no such
        // license or no token for it, NotAuthorizedException is thrown before any rendering.
        final String authToken = licenseManager.getLicenses().stream()
                .filter(l -> l.subject().equals("/license/security"))
                .findAny()
                .flatMap(l -> licenseService.getToken(l.id()))
                .orElseThrow(() -> new NotAuthorizedException("License needed."));

        // If any stage comes back empty, orElseThrow raises NoSuchElementException, so no summary
        // is saved.
        final var summary =
                formatInvestigation(investigation, summaryRequestParameters)
                        .flatMap(r -> createBedrockRequest(r, summaryRequestParameters != null ? summaryRequestParameters.aiParameters() : null))
                        .flatMap(r -> runRequest(authToken, r))
                        .flatMap(this::parseResponse)
                        .map(r -> summaryRequestParameters != null ?
                                new InvestigationSummary(r.generation(), summaryRequestParameters) :
                                new InvestigationSummary(r.generation())
                        )
                        .orElseThrow();
        // Saved as the investigation's summary, which the cache check reads on later calls.
        investigationService.updateSummary(investigationId, summary.summary());
        LOG.info("Response: {}", summary.summary());

        return summary;
    }
}
