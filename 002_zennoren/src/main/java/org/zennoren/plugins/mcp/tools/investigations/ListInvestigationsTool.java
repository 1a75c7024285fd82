/*
 * Exposes a read-only tool that returns one page of security investigations as a JSON string. Each
 * call first runs the license check, then requires the investigations:read permission, and only
 * then queries. Search text and filters are joined into a single query string and passed to
 * InvestigationService.findPaginated together with the timezone, paging and sort settings. A
 * predicate keeps only investigations whose archived flag matches the request. The paginated
 * result is reshaped into a small JSON object with page, count, total and the investigation list.
 * Defaults for every parameter come from the builder that Jackson uses to read the arguments.
 */
package org.zennoren.plugins.mcp.tools.investigations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.ws.rs.DefaultValue;

import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.web.customization.CustomizationConfig;
import org.joda.time.DateTimeZone;

public class ListInvestigationsTool extends Tool<ListInvestigationsTool.Parameters, String> {

    public static String NAME = "list_investigations";

    private final InvestigationService investigationService;
    private final LicenseCheck licenseCheck;

    @Inject
    public ListInvestigationsTool(ObjectMapper objectMapper,
                                  SchemaGeneratorProvider schemaGeneratorProvider,
                                  CustomizationConfig customizationConfig,
                                  SecurityLicenseChecker securityLicenseCheck,
                                  InvestigationService investigationService) {
        // The empty anonymous TypeReference subclasses carry the full generic input and output
        // types, which a class literal cannot express. The title embeds the configured product
        // name, so the tool's display text changes with customization.
        super(objectMapper, schemaGeneratorProvider, new TypeReference<>() {}, new TypeReference<>() {},
                NAME, StringUtils.f("List %s Security Investigations", customizationConfig.productName()),
                "Get a paginated list of Investigations with filtering options.\n");
        this.investigationService = investigationService;
        this.licenseCheck = securityLicenseCheck;
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        // The license check runs before the permission check and before any query is built.
        McpLicenseCheck.checkLicense(licenseCheck);

        // A denial returns a plain sentence rather than a JSON object, so callers must cope with
        // two response shapes.
        if (!permissionHelper.isPermitted("investigations:read")) {
            return "Permission error: User cannot access Investigations.";
        }
        // Filters are split on ';' and appended to the free-text query with spaces, for example
        // query "name:foo" with filters "status:open;priority:1" gives "name:foo status:open
        // priority:1". With both at their empty defaults the query is a single space.
        String query = parameters.query() + " " + parameters.filters().replace(";", " ");
        // DateTimeZone.forID throws IllegalArgumentException for an unknown zone ID, so a bad
        // timezone argument fails the call. The lambda keeps an investigation only when its
        // archived flag equals is_archived, so archived and active items are never listed
        // together.
        var investigationList = investigationService.findPaginated(query, DateTimeZone.forID(parameters.userTimezone()), parameters.page(), parameters.perPage(),
                parameters.order(), parameters.sort(), investigation -> investigation.archived() == parameters.archived());
        // The (int) casts on get(...) unbox Objects, so page, count and total must be Integer
        // values in this map or a ClassCastException is thrown.
        var j = investigationList.jsonValue();
        // Fields are renamed for the client: page becomes current_page, count becomes
        // retrieved_count, total becomes stored_total. The investigation list is converted to a
        // tree and nested under "investigations".
        return getObjectMapper().createObjectNode()
                .put("current_page", (int) j.get("page"))
                .put("retrieved_count", (int) j.get("count"))
                .put("stored_total", (int) j.get("total"))
                .set("investigations", getObjectMapper().valueToTree(j.get("investigations")))
                .toString();
    }

    @AutoValue
    @JsonDeserialize(builder = Parameters.Builder.class)
    public abstract static class Parameters {
        @JsonProperty("page")
        @JsonPropertyDescription("Page number for pagination (default: 1)")
        @DefaultValue("1")
        @Min(1)
        public abstract int page();

        /**
         * At most 100 and at least 1 results per page, as declared on the accessor.
         */
        @JsonProperty("per_page")
        @JsonPropertyDescription("Number of results per page (default: 15, max: 100)")
        @DefaultValue("15")
        @Min(1)
        @Max(100)
        public abstract int perPage();

        @JsonProperty("query")
        @JsonPropertyDescription("Search query string (default: empty)")
        @DefaultValue("")
        public abstract String query();

        @JsonProperty("filters")
        @JsonPropertyDescription("Filter criteria (default: empty)")
        @DefaultValue("")
        public abstract String filters();

        /**
         * Must be a zone ID that Joda-Time accepts, such as "UTC" or "Europe/Berlin".
         */
        @JsonProperty("timezone")
        @JsonPropertyDescription("User timezone (default: UTC)")
        @DefaultValue("UTC")
        public abstract String userTimezone();

        @JsonProperty("sort_field")
        @JsonPropertyDescription("Field to sort by (default: updated_at)")
        @DefaultValue("updated_at")
        public abstract String sort();

        @JsonProperty("sort_direction")
        @JsonPropertyDescription("Sort direction (asc or desc, default: asc)")
        @DefaultValue("asc")
        public abstract SortOrder order();

        /**
         * Selects which side of the archived split is returned: false lists only active
         * investigations, true only archived ones.
         */
        @JsonProperty("is_archived")
        @JsonPropertyDescription("Whether to show archived investigations (default: false)")
        @DefaultValue("false")
        public abstract boolean archived();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("page")
            public abstract Builder page(int page);

            @JsonProperty("per_page")
            public abstract Builder perPage(int perPage);

            @JsonProperty("query")
            public abstract Builder query(String query);

            @JsonProperty("filters")
            public abstract Builder filters(String filters);

            @JsonProperty("timezone")
            public abstract Builder userTimezone(String userTimezone);

            @JsonProperty("sort_field")
            public abstract Builder sort(String sort);

            @JsonProperty("sort_direction")
            public abstract Builder order(SortOrder order);

            @JsonProperty("is_archived")
            public abstract Builder archived(boolean archived);

            public abstract Parameters build();

            @JsonCreator
            public static Builder create() {
                return new AutoValue_ListInvestigationsTool_Parameters.Builder()
                        .page(1)
                        .perPage(15)
                        .query("")
                        .filters("")
                        .userTimezone("UTC")
                        .sort("updated_at")
                        .order(SortOrder.fromString("asc"))
                        .archived(false);

            }
        }
    }
}
