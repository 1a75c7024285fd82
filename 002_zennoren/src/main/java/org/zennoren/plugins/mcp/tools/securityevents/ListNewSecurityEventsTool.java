/*
 * Lists security events whose status is NEW as a text table, as a tool that takes no parameters.
 * The constructor gives the base Tool its name, a title and a description, both of which include
 * the configured product name. apply checks the license, resolves the event service, sends one
 * search filtered to NEW and writes one row per returned event. The columns are fixed by
 * outputKeys, and each row must supply its values in that same order.
 */
package org.zennoren.plugins.mcp.tools.securityevents;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;

import org.zennoren.events.event.EventDto;
import org.zennoren.mcp.server.OutputBuilder;
import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventsFilter;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventsSearchRequest;
import org.graylog2.plugin.Tools;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.web.customization.CustomizationConfig;

public class ListNewSecurityEventsTool extends Tool<ListNewSecurityEventsTool.Parameters, String> {
    public static String NAME = "list_new_security_events";

    private final Provider<SecurityEventService> securityEventServiceProvider;

    /**
     * Twelve column headers. The tableRow call in apply passes twelve values in exactly this
     * order, so adding, removing or moving a key needs the same change there, or the columns
     * shift.
     */
    private final String[] outputKeys = {"event_id", "status", "owner", "message", "source", "priority", "risk_score", "normalized_risk_score", "associated_assets", "timestamp", "updated_at", "part_of_detection_chain"};

    private final LicenseCheck licenseCheck;

    @Inject
    public ListNewSecurityEventsTool(ObjectMapper objectMapper,
                                                SchemaGeneratorProvider schemaGeneratorProvider,
                                                CustomizationConfig customizationConfig,
                                                SecurityLicenseChecker securityLicenseCheck,
                                                Provider<SecurityEventService> securityEventServiceProvider) {
        // The two empty anonymous TypeReference subclasses keep the generic parameter and result
        // types at runtime, so the base class can see Parameters and String. The product name is
        // put into the title through StringUtils.f and into the description through formatted.
        super(objectMapper,
              schemaGeneratorProvider,
              new TypeReference<>() {},
              new TypeReference<>()  {},
              NAME,
              StringUtils.f("List latest Security Events from %s Security", customizationConfig.productName()),
              """
              Query the %1$s instance to get the most recent Security Events with a status of 'NEW'.

              Params: none.

              Returns:
                  Returns a document with the following fields:
                      total - The total number of records found by the search
                      page - The current page
                      per_page - The number of records per page
                      count - The number of records on the current page
                      security_events - a list of objects where each object represents one event
              """.formatted(customizationConfig.productName())
        );

        this.securityEventServiceProvider = securityEventServiceProvider;
        this.licenseCheck = securityLicenseCheck;
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        // The license check runs before the service is resolved or any search is made.
        McpLicenseCheck.checkLicense(licenseCheck);

        // The service comes from a Provider and is fetched on each call rather than held from
        // construction.
        var securityEventService = securityEventServiceProvider.get();

        final var output = new OutputBuilder();
        output
                .h1("NEW Security Events")
                .tableHeaders(outputKeys);

        // A single request with an empty query, 20 per page and a status filter holding only NEW.
        // No later pages are requested, so the table shows only what that one page returns. The
        // subject and search user are passed through from the caller's permission helper.
        securityEventService.findPaginated(
                SecurityEventsSearchRequest.Builder.create()
                .query("")
                .perPage(20)
                .filter(
                        SecurityEventsFilter.Builder.create()
                        .status(Collections.singleton(SecurityEvent.Status.NEW))
                        .build()
                )
                .build(),
                permissionHelper.getSubject(),
                permissionHelper.getSearchUser()
        ).paginatedList().forEach(event -> {
            final EventDto eventDto = event.event();
            Map<String, Double> scores = eventDto.scores();
            // Missing values get placeholders: a null owner becomes "unassigned", an absent score
            // key or a null updatedAt becomes "N/A", and an empty asset list becomes "none".
            // Scores print with two decimals, so a raw_risk of 7.456 shows as "7.46", and several
            // assets are joined with ", ".
            output.tableRow(
                event.eventId(),
                event.status().toString(),
                event.owner() != null ? event.owner() : "unassigned",
                eventDto.message(),
                eventDto.source(),
                String.valueOf(eventDto.priority()),
                scores.containsKey("raw_risk") ? StringUtils.f("%.2f", scores.get("raw_risk")) : "N/A",
                scores.containsKey("normalized_risk") ? StringUtils.f("%.2f", scores.get("normalized_risk")) : "N/A",
                eventDto.associatedAssets().isEmpty() ? "none" : String.join(", ", eventDto.associatedAssets()),
                Tools.getISO8601String(eventDto.eventTimestamp()),
                event.updatedAt() != null ? Tools.getISO8601String(event.updatedAt()) : "N/A",
                String.valueOf(event.partOfDetectionChain())
            );
        });

        return output.toString();

    }

    //noinspection unused
    @JsonDeserialize(builder = Parameters.Builder.class)
    @AutoValue
    public static abstract class Parameters {
        public static Parameters.Builder builder() {
            return Parameters.Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder {

            @JsonCreator
            public static Builder create() {
                // The tool has no parameters. This JsonCreator factory lets Jackson build an empty
                // Parameters from a JSON object with no fields.
                return new AutoValue_ListNewSecurityEventsTool_Parameters.Builder();
            }

            public abstract Parameters build();
        }
    }
}
