/*
 * Lists security assets from the first page of a database query and renders them as a table, a
 * list or CSV under a heading. A closing line gives how many were shown out of the total. Rows are
 * sorted by normalized risk, highest first, or by name in ascending order. Builder.create()
 * presets the defaults TABLE, false and 20, and apply also handles null sort and limit values.
 * apply checks the license and the "asset:read" permission before it queries.
 */
package org.zennoren.plugins.mcp.tools.assets;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.mongodb.client.model.Sorts;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.ws.rs.DefaultValue;

import org.bson.conversions.Bson;
import org.zennoren.mcp.server.OutputBuilder;
import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.Tools;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.web.customization.CustomizationConfig;

public class ListAssetsTool extends Tool<ListAssetsTool.Parameters, String> {
    public static String NAME = "list_assets";

    private final LicenseCheck licenseCheck;
    private final DBAssetService dbAssetService;
    /**
     * These are the column labels for all three formats. Each row array built in apply must use
     * the same seven positions in the same order.
     */
    private final String[] outputKeys = {"ID", "Name", "Type", "Created At", "Priority", "Category", "Risk Score"};

    /**
     * Kept for the heading that is shown when the list is not sorted by risk.
     */
    private final String productName;

    @Inject
    public ListAssetsTool(ObjectMapper objectMapper, SchemaGeneratorProvider schemaGeneratorProvider, CustomizationConfig customizationConfig,
                          SecurityLicenseChecker securityLicenseChecker, DBAssetService dbAssetService) {
        super(objectMapper, schemaGeneratorProvider, new TypeReference<>() {}, new TypeReference<>() {},
                NAME,
                StringUtils.f("List %s Security Assets", customizationConfig.productName()),
                """
                        List Assets from %1$s Security, optionally sorted by risk score.

                        Params:
                            sort_by_risk: boolean, optional. If true, sorts assets by risk score descending (highest first). Default: false.
                            limit: integer, optional. Maximum number of assets to return. Default: 20, max: 100.

                        Returns:
                            A table or list of assets with their ID, Name, Type, Created date, Priority, Category, and Risk Score.
                        """.formatted(customizationConfig.productName()));
        licenseCheck = securityLicenseChecker;
        this.dbAssetService = dbAssetService;
        productName = customizationConfig.productName();
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        McpLicenseCheck.checkLicense(licenseCheck);
        permissionHelper.checkPermission("asset:read");

        // Determine limit - default to 20, max 100
        int limit = parameters.limit() != null ? Math.min(parameters.limit(), 100) : 20;
        // Both null and false give name order.
        boolean sortByRisk = parameters.sortByRisk() != null && parameters.sortByRisk();

        OutputBuilder output = new OutputBuilder();

        Bson sort;
        if (sortByRisk) {
            // Sorts on the stored risk_score_normalized field, while the rows show riskScore().
            sort = Sorts.descending("risk_score_normalized");
        } else {
            sort = Sorts.ascending("name");
        }

        // Asks for page 1 with page size limit and an empty query string. Only that one page is
        // rendered, while pagination().total() reports the full count.
        PaginatedList<AssetDto> assets = dbAssetService.findPaginated("", 1, limit, sort, null);
        output.h1(sortByRisk ? "Highest Risk Assets" : StringUtils.f("%s Security Assets", productName));

        // TABLE and any format other than LIST or CSV use the default branch.
        switch (parameters.outputFormat()) {
            // The LIST format shows createdAt through toString(), whereas the table uses ISO 8601.
            // A null category shows as "[]", and a risk score of 7.456 shows as "7.46".
            case LIST -> assets.forEach(a -> {
                String[] assetData = {
                        a.id(), a.name(), a.details().type(), a.createdAt().toString(), String.valueOf(a.priority()), a.category() == null ? "[]" : a.category().toString(), StringUtils.f("%.2f", a.riskScore())};
                output.unorderedListKVItem(outputKeys, assetData);
            });
            case CSV -> {
                // Each asset becomes a seven-field row, and toCsvString joins the rows under a
                // header row made from outputKeys.
                String csvData = assets.stream().map(a -> new String[]{
                        a.id(), a.name(), a.details().type(), a.createdAt().toString(), String.valueOf(a.priority()), a.category() == null ? "[]" : a.category().toString(), StringUtils.f("%.2f", a.riskScore())
                }).collect(OutputBuilder.toCsvString(outputKeys));

                // Trimming removes surrounding whitespace, such as a trailing newline, before the
                // text is wrapped in a csv code block.
                output.codeBlock(csvData.trim(), "csv");
            }
            default -> {
                // The header row is written even when the page holds no assets.
                output.tableHeaders(outputKeys);
                assets.forEach(a -> {
                    String[] assetData = {
                            a.id(), a.name(), a.details().type(), Tools.getISO8601String(a.createdAt()), String.valueOf(a.priority()), a.category() == null ? "[]" : a.category().toString(), StringUtils.f("%.2f", a.riskScore())};
                    output.tableRow(assetData);
                });
            }
        }

        // For example, "Showing 20 of 134 total assets" when the page is full and more assets are
        // stored.
        output.paragraph(StringUtils.f("Showing %d of %d total assets", assets.size(), assets.pagination().total()));
        return output.toString();
    }

    @JsonDeserialize(builder = Parameters.Builder.class)
    @AutoValue
    public static abstract class Parameters {

        @JsonProperty(value = "output_format")
        @JsonPropertyDescription("Output format: TABLE, LIST, or CSV (default: TABLE)")
        @DefaultValue("TABLE")
        public abstract OutputBuilder.OutputFormat outputFormat();

        @Nullable
        @JsonProperty(value = "sort_by_risk")
        @JsonPropertyDescription("If true, sorts assets by risk score descending (highest first). Default: false")
        @DefaultValue("false")
        public abstract Boolean sortByRisk();

        /**
         * The bounds are declared for the schema and validation. apply only caps values above 100.
         */
        @Nullable
        @JsonProperty(value = "limit")
        @JsonPropertyDescription("Maximum number of assets to return (default: 20, max: 100)")
        @DefaultValue("20")
        @Min(1)
        @Max(100)
        public abstract Integer limit();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty(value = "output_format")
            public abstract Builder outputFormat(OutputBuilder.OutputFormat outputFormat);

            @JsonProperty(value = "sort_by_risk")
            public abstract Builder sortByRisk(@Nullable Boolean sortByRisk);

            @JsonProperty(value = "limit")
            public abstract Builder limit(@Nullable Integer limit);

            public abstract Parameters build();

            @JsonCreator
            public static Builder create() {
                // Presetting the defaults means a JSON request that leaves out a property still
                // builds with TABLE, false and 20. A null passed for output_format throws in the
                // setter.
                return new AutoValue_ListAssetsTool_Parameters.Builder()
                        .outputFormat(OutputBuilder.OutputFormat.TABLE)
                        .sortByRisk(false)
                        .limit(20);
            }
        }
    }

}
