/*
 * Describes one or more security assets by ID and returns them as key/value items under a heading,
 * inside a yaml code block. The constructor passes the tool name, title and product-specific
 * description to the Tool base. apply checks the license and then the "asset:read" permission
 * before it reads anything. IDs with no stored asset are skipped without comment. If none of the
 * IDs match, the call fails instead of returning empty output.
 */
package org.zennoren.plugins.mcp.tools.assets;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotEmpty;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.zennoren.mcp.server.OutputBuilder;
import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.Vulnerability;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.web.customization.CustomizationConfig;

public class DescribeAssetsTool extends Tool<DescribeAssetsTool.Parameters, String> {
    public static String NAME = "describe_asset";

    private final LicenseCheck licenseCheck;
    private final DBAssetService dbAssetService;

    @Inject
    public DescribeAssetsTool(ObjectMapper objectMapper, SchemaGeneratorProvider schemaGeneratorProvider, CustomizationConfig customizationConfig,
                              SecurityLicenseChecker securityLicenseChecker, DBAssetService dbAssetService) {
        // The two empty TypeReference subclasses give the base class the parameter and result
        // types (Parameters and String) by inference. The description's %1$s is filled with the
        // product name.
        super(objectMapper, schemaGeneratorProvider, new TypeReference<>() {}, new TypeReference<>() {},
                NAME,
                StringUtils.f("Describe a %s Security Asset", customizationConfig.productName()),
                """
                        Get detailed information about specific %1$s Security Assets by their IDs.
                        Params:
                            ids: array of strings, required. List of asset IDs to describe.
                        Return:
                            Markdown with details as <key>: <value> lines for each asset.
                        """.formatted(customizationConfig.productName()));
        licenseCheck = securityLicenseChecker;
        this.dbAssetService = dbAssetService;
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        // Both checks run before any database lookup, so a caller without a license or permission
        // causes no reads.
        McpLicenseCheck.checkLicense(licenseCheck);
        permissionHelper.checkPermission("asset:read");

        OutputBuilder output = new OutputBuilder();

        // IDs are handled in the given order. A repeated ID is looked up again and rendered twice.
        for (String id : parameters.ids()) {
            dbAssetService.get(id).ifPresent(dbAsset -> {
                // The heading and code block are written once, before the first found asset.
                if (output.isEmpty()) {
                    output.h1("Asset Details: ");
                    output.openCodeBlock("yaml");
                }

                // The map starts from the asset details' indexable form with its values cast to
                // strings. The puts below overwrite any details keys of the same name.
                Map<String, String> assetMap = OutputBuilder.castMapValues(dbAsset.details().toIndexable());
                // Uses the requested ID when the stored asset has no ID of its own.
                assetMap.put("id", dbAsset.id() == null ? id : dbAsset.id());
                assetMap.put("name", dbAsset.name());
                assetMap.put("type", dbAsset.details().type());
                assetMap.put("created_at", dbAsset.createdAt().toString());
                assetMap.put("risk_score", String.valueOf(dbAsset.riskScore()));

                if (dbAsset.vulnerabilities() != null) {
                    // Joins the CVEs from every scan into one list. A scan without a vulnerability
                    // list adds nothing, entries without a CVE are dropped, and duplicates keep
                    // their first position. For example, scans with A,B and A give "[A,B]".
                    assetMap.put("vulnerabilities",  "[" + dbAsset.vulnerabilities().stream()
                            .flatMap(assetVulnerabilities -> assetVulnerabilities.vulnerabilities().stream())
                            .flatMap(Collection::stream)
                            .map(Vulnerability::cve)
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .distinct()
                            .collect(Collectors.joining(",")) + "]");
                }

                output.unorderedListKVItem(assetMap);
            });
        }

        // The output stays empty only if no ID matched, because the first found asset writes the
        // heading.
        if (output.isEmpty()) {
            throw new RuntimeException("No Assets Found");
        }

        return output.toString();
    }

    @JsonDeserialize(builder = Parameters.Builder.class)
    @AutoValue
    public static abstract class Parameters {
        @JsonProperty("ids")
        @JsonPropertyDescription("List of asset IDs to describe")
        @NotEmpty
        public abstract List<String> ids();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty("ids")
            public abstract Builder ids(List<String> ids);

            public abstract Parameters build();

            @JsonCreator
            public static Builder create() {
                // The builder has no preset values, so ids must come from the request.
                return new AutoValue_DescribeAssetsTool_Parameters.Builder();
            }
        }
    }
}
