/*
 * Returns a Markdown table describing security events looked up by id. Column names come from
 * three fixed key lists: fields of the event itself, fields of its event definition, and one
 * computed flag. Together they make the header row. The event-definition service is resolved once
 * in the constructor, while the security-event service is fetched from its provider on each call.
 * Each call checks the license, and the lookup receives the caller's subject. Each returned event
 * then becomes one table row, built by converting the event and its definition to maps and keeping
 * only the listed keys.
 */
package org.zennoren.plugins.mcp.tools.securityevents;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.mcp.server.OutputBuilder;
import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.web.customization.CustomizationConfig;

public class DescribeSecurityEventsTool extends Tool<DescribeSecurityEventsTool.Parameters, String> {
    public static String NAME = "describe_security_events";

    private final DBEventDefinitionService dbEventDefinitionService;
    private final Provider<SecurityEventService> securityEventServiceProvider;
    /**
     * Keys taken from the event itself, converted to a map through the object mapper; they form
     * the first columns.
     */
    private final List<String> eventKeys = List.of("id", "event_definition_type", "timestamp", "message", "source", "scores", "priority", "alert",
            "source_streams", "associated_assets", "fields", "replay_info");
    /**
     * Keys taken from the event's definition, which is looked up separately by its id; they follow
     * the event columns.
     */
    private final List<String> eventDefinitionKeys = List.of("event_procedure", "remediation_steps", "notifications", "state");
    /**
     * Not read from any stored object; the value is computed from the response in apply.
     */
    private final List<String> customKeys = List.of("is_part_of_detection_chain");
    /**
     * Event keys, then definition keys, then the custom key: 12 + 4 + 1 = 17 columns, in that
     * order.
     */
    private final List<String> outputKeys;
    private final LicenseCheck licenseCheck;

    @Inject
    public DescribeSecurityEventsTool(ObjectMapper objectMapper,
                                      SchemaGeneratorProvider schemaGeneratorProvider,
                                      CustomizationConfig customizationConfig,
                                      SecurityLicenseChecker securityLicenseCheck,
                                      Provider<SecurityEventService> securityEventServiceProvider,
                                      Provider<DBEventDefinitionService> dbEventDefinitionServiceProvider) {
        super(objectMapper, schemaGeneratorProvider, new TypeReference<>() {
                }, new TypeReference<>() {
                },
                NAME,
                StringUtils.f("Describe Security Events from %s Security", customizationConfig.productName()),
                """
                        Get detailed information about specific %1$s Security Events by their IDs.

                        Params:
                            ids: array of strings, required. List of Security Event IDs to describe.

                        Returns:
                            Markdown table with details for each event as rows.
                        """.formatted(customizationConfig.productName()));

        this.securityEventServiceProvider = securityEventServiceProvider;
        this.licenseCheck = securityLicenseCheck;
        this.dbEventDefinitionService = dbEventDefinitionServiceProvider.get();
        // Concatenation keeps each list's order, so the header order equals the order in which
        // apply fills each row's map.
        this.outputKeys = Stream.of(eventKeys, eventDefinitionKeys, customKeys).flatMap(Collection::stream).toList();
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        McpLicenseCheck.checkLicense(licenseCheck);
        // Fetched per call, unlike the definition service, which was resolved once at
        // construction.
        SecurityEventService securityEventService = securityEventServiceProvider.get();
        OutputBuilder output = new OutputBuilder();
        output.h1("Security Events Details");

        // The caller's subject is passed along, so which events come back depends on that subject
        // as the service decides.
        List<SecurityEventResponse> events = securityEventService.getSecurityEvents(parameters.ids(), permissionHelper.getSubject());

        // Both null and an empty list yield a message paragraph instead of a table with headers
        // and no rows.
        if (events == null || events.isEmpty()) {
            output.paragraph("No security events found.");
        } else {
            output.tableHeaders(this.outputKeys);

            events.forEach(secEventResponse -> {
                // The row is later written from outMap.values(), so its cells line up with the
                // headers only if this map keeps the eventKeys order as entries are added.
                Map<String, String> outMap = OutputBuilder.castMapValues(getObjectMapper().convertValue(secEventResponse.event(), new TypeReference<Map<String, Object>>() {
                }), this.eventKeys);
                // When no definition exists, orElse(null) passes null to convertValue, which
                // returns null; the next check replaces that with an empty map.
                Map<String, Object> eventDefinition = getObjectMapper().convertValue(dbEventDefinitionService.get(secEventResponse.event().eventDefinitionId()).orElse(null), new TypeReference<Map<String, Object>>() {
                });
                if (eventDefinition == null) {
                    // Lets the definition columns be processed the same way even when the
                    // definition is missing.
                    eventDefinition = Collections.emptyMap();
                }
                outMap.putAll(OutputBuilder.castMapValues(eventDefinition, this.eventDefinitionKeys));
                // Added last to match the header's final column; the flag is written as the text
                // "true" or "false".
                outMap.put("is_part_of_detection_chain", String.valueOf(secEventResponse.partOfDetectionChain()));

                // One row per returned event, in the order the service returned them.
                output.tableRow(outMap.values());
            });
        }

        return output.toString();
    }

    /**
     * required = true marks ids as mandatory in the JSON binding; the set goes to the service
     * unchanged.
     */
    public record Parameters(@JsonProperty(value = "ids", required = true) Set<String> ids) {
    }
}
