/*
 * Lists security events tied to a given set of asset IDs as a text table, optionally narrowed to
 * one status. apply checks the license, rejects a missing or empty asset set, caps the limit,
 * builds a filter from the assets and the parsed status, then sends one search and writes one row
 * per returned event. Parameters is deserialized through its AutoValue builder, which presets
 * limit to 20. The 20 fallback in apply therefore only takes effect when limit ends up null, such
 * as an explicit null in the JSON.
 */
package org.zennoren.plugins.mcp.tools.securityevents;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.ws.rs.DefaultValue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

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

public class ListSecurityEventsByAssetTool extends Tool<ListSecurityEventsByAssetTool.Parameters, String> {
    public static String NAME = "list_security_events_by_asset";

    private final Provider<SecurityEventService> securityEventServiceProvider;

    /**
     * Ten headers, matching the ten values passed to tableRow in apply, in the same order.
     */
    private final String[] outputKeys = {"event_id", "status", "owner", "message", "source", "priority", "risk_score", "normalized_risk_score", "event_timestamp", "updated_at"};

    private final LicenseCheck licenseCheck;

    @Inject
    public ListSecurityEventsByAssetTool(ObjectMapper objectMapper,
                                                    SchemaGeneratorProvider schemaGeneratorProvider,
                                                    SecurityLicenseChecker securityLicenseCheck,
                                                    Provider<SecurityEventService> securityEventServiceProvider) {
        // The anonymous TypeReference subclasses carry Parameters and String to the base class.
        // The title and description are fixed text with no product name.
        super(objectMapper,
              schemaGeneratorProvider,
              new TypeReference<>() {},
              new TypeReference<>()  {},
              NAME,
              "List Security Events for specific assets",
              """
              Query security events associated with specific asset IDs.

              Params:
                  asset_ids: array of strings, required. The asset IDs to filter by.
                  status: string, optional. Filter by event status (NEW, INVESTIGATING, FALSE_POSITIVE, CLOSED). If omitted, returns all statuses.
                  limit: integer, optional. Maximum number of events to return. Default: 20.

              Returns:
                  A table of security events associated with the specified assets, including event details, risk scores, and timestamps.
              """
        );

        this.securityEventServiceProvider = securityEventServiceProvider;
        this.licenseCheck = securityLicenseCheck;
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        McpLicenseCheck.checkLicense(licenseCheck);

        // This runs after the license check and before any search, so a null or empty set fails
        // here with a message naming asset_ids instead of reaching the service.
        if (parameters.assetIds() == null || parameters.assetIds().isEmpty()) {
            throw new IllegalArgumentException("asset_ids parameter is required");
        }

        // Null falls back to 20; anything else is capped at 100, so 250 becomes 100 and 35 stays
        // 35. Only the upper bound is applied in this line.
        int limit = parameters.limit() != null ? Math.min(parameters.limit(), 100) : 20;

        final var output = new OutputBuilder();
        output
                .h1("Security Events for Assets: " + String.join(", ", parameters.assetIds()))
                .tableHeaders(outputKeys);

        SecurityEventsFilter.Builder filterBuilder = SecurityEventsFilter.Builder.create()
                .associatedAssets(parameters.assetIds());

        // A null or blank status adds no status filter, so events of every status match. Otherwise
        // the text goes through Status.create and the filter holds that one status.
        if (parameters.status() != null && !parameters.status().isBlank()) {
            try {
                SecurityEvent.Status status = SecurityEvent.Status.create(parameters.status());
                filterBuilder.status(Collections.singleton(status));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(
                        "Invalid status value: " + parameters.status() +
                                ". Valid values are: NEW, INVESTIGATING, FALSE_POSITIVE, CLOSED"
                );
            }
        }

        // The service is resolved only after validation, so bad input fails without touching the
        // service provider.
        var securityEventService = securityEventServiceProvider.get();

        // One request, with perPage set to the capped limit and an empty query. Only that single
        // page is put into the table.
        securityEventService.findPaginated(
                SecurityEventsSearchRequest.Builder.create()
                        .query("")
                        .perPage(limit)
                        .filter(filterBuilder.build())
                        .build(),
                permissionHelper.getSubject(),
                permissionHelper.getSearchUser()
        ).paginatedList().forEach(event -> {
            final EventDto eventDto = event.event();
            Map<String, Double> scores = eventDto.scores();
            // The placeholder rules are the same as in the NEW-events tool: a null owner gives
            // "unassigned", a missing score key or null updatedAt gives "N/A", and scores use two
            // decimals (7.456 shows as "7.46").
            output.tableRow(
                    event.eventId(),
                    event.status().toString(),
                    event.owner() != null ? event.owner() : "unassigned",
                    eventDto.message(),
                    eventDto.source(),
                    String.valueOf(eventDto.priority()),
                    scores.containsKey("raw_risk") ? StringUtils.f("%.2f", scores.get("raw_risk")) : "N/A",
                    scores.containsKey("normalized_risk") ? StringUtils.f("%.2f", scores.get("normalized_risk")) : "N/A",
                    Tools.getISO8601String(eventDto.eventTimestamp()),
                    event.updatedAt() != null ? Tools.getISO8601String(event.updatedAt()) : "N/A"
            );
        });

        return output.toString();
    }

    @JsonDeserialize(builder = Parameters.Builder.class)
    @AutoValue
    public static abstract class Parameters {
        @JsonProperty("asset_ids")
        @JsonPropertyDescription("List of asset IDs to filter by")
        public abstract Set<String> assetIds();

        @Nullable
        @JsonProperty("status")
        @JsonPropertyDescription("Filter by event status (NEW, INVESTIGATING, FALSE_POSITIVE, CLOSED)")
        public abstract String status();

        /**
         * The Min, Max and DefaultValue annotations describe the range and default. apply applies
         * the cap itself, and the builder presets the default.
         */
        @Nullable
        @Min(1)
        @Max(100)
        @JsonProperty("limit")
        @JsonPropertyDescription("Maximum number of events to return (default: 20, max: 100)")
        @DefaultValue("20")
        public abstract Integer limit();

        public static Parameters.Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder {

            @JsonProperty("asset_ids")
            public abstract Builder assetIds(Set<String> assetIds);

            @JsonProperty("status")
            public abstract Builder status(@Nullable String status);

            @JsonProperty("limit")
            public abstract Builder limit(@Nullable Integer limit);

            @JsonCreator
            public static Builder create() {
                // Presetting limit to 20 means a JSON object without limit yields 20. An explicit
                // null from JSON overrides this preset, which is why apply also falls back to 20.
                return new AutoValue_ListSecurityEventsByAssetTool_Parameters.Builder()
                        .limit(20);
            }

            public abstract Parameters build();
        }
    }
}
