/*
 * Reports the vulnerabilities of the requested assets. Each asset found gets a heading with its
 * name and ID. Each of its scans gets a subheading, host details and a table of vulnerabilities.
 * apply checks the license and then the "asset:read" permission first. IDs with no stored asset
 * are skipped without comment. Unlike the describe tool, no match at all still returns normally,
 * with only the top heading.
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

import java.util.List;
import java.util.stream.Collectors;

import org.zennoren.mcp.server.OutputBuilder;
import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.web.customization.CustomizationConfig;

public class ListVulnerabilitiesTool extends Tool<ListVulnerabilitiesTool.Parameters, String> {
    public static String NAME = "list_vulnerabilities";

    private final LicenseCheck licenseCheck;
    private final DBAssetService dbAssetService;
    /**
     * The same list is used for the table header row and is also passed with each vulnerability to
     * tableRow. So it sets both the column order and the fields that are given for each row.
     */
    private final List<String> headers = List.of("vulnerability_id", "cve", "severity", "cvss");

    @Inject
    public ListVulnerabilitiesTool(ObjectMapper objectMapper, SchemaGeneratorProvider schemaGeneratorProvider, CustomizationConfig customizationConfig,
                               SecurityLicenseChecker securityLicenseChecker, DBAssetService dbAssetService) {
        super(objectMapper, schemaGeneratorProvider, new TypeReference<>() {
                }, new TypeReference<>() {
                },
                NAME,
                StringUtils.f("Describe a %s Security Asset", customizationConfig.productName()),
                """
                        Get detailed information about all the vulnerabilities of a specific %1$s Security Asset by its ID.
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
        McpLicenseCheck.checkLicense(licenseCheck);
        permissionHelper.checkPermission("asset:read");

        OutputBuilder output = new OutputBuilder();
        // An empty ID list returns only this paragraph, before the heading is written, even though
        // ids is declared @NotEmpty.
        if (parameters.ids().isEmpty()) {
            output.paragraph("No vulnerabilities found.");
            return output.toString();
        }
        output.h1("Vulnerability Details");

        for (String id : parameters.ids()) {
            dbAssetService.get(id).ifPresent(dbAsset -> {
                // The heading uses the stored asset's ID, not the requested one.
                output.h2("Asset '%s' (%s)".formatted(dbAsset.name(), dbAsset.id()));

                // The return leaves only this lambda, so the loop goes on with the next ID.
                if (dbAsset.vulnerabilities() == null) {
                    output.paragraph("No vulnerabilities found.");
                    return;
                }

                dbAsset.vulnerabilities().forEach(assetVulnerabilities -> {
                    // A blank scan name or ID is replaced with a placeholder so the heading never
                    // shows empty quotes.
                    output.h3("Scan '%s' (%s)".formatted(
                            assetVulnerabilities.scanName().isBlank() ? "Unnamed" : assetVulnerabilities.scanName(),
                            assetVulnerabilities.scanId().isBlank() ? "Unknown ID" : assetVulnerabilities.scanId()
                    ));

                    output.paragraph("Scanner type: " + assetVulnerabilities.scannerType());
                    output.paragraph("Hostname: " + (!assetVulnerabilities.hostname().isBlank() ? assetVulnerabilities.hostname() : "(Unknown)"));

                    // Both an absent value and a blank one become "(Unknown)".
                    output.paragraph("Host IP: " + assetVulnerabilities.ip().filter(s -> !s.isBlank()).orElse("(Unknown)"));
                    output.paragraph("Host MAC: " + assetVulnerabilities.mac().filter(s -> !s.isBlank()).orElse("(Unknown)"));
                    output.paragraph("Host OS: " + assetVulnerabilities.os().filter(s -> !s.isBlank()).orElse("(Unknown)"));
                    // For example, ports 22/tcp and 53/udp give "[(22,tcp),(53,udp)]". Absent
                    // ports give "[]", and so does an empty port list.
                    output.paragraph("Ports: " + assetVulnerabilities.ports()
                            .map(s -> s.stream().map(p -> "(" + p.port() + "," + p.protocol()+ ")").collect(Collectors.joining(",", "[", "]")))
                            .orElse("[]"));

                    // The header row is written even when the scan has no vulnerability list,
                    // which leaves a table with no rows.
                    output.tableHeaders(headers);
                    assetVulnerabilities.vulnerabilities().ifPresent(vulnerabilities ->
                            vulnerabilities.forEach(vulnerability -> output.tableRow(vulnerability, headers))
                    );
                    // The line break separates one scan's block from the next.
                    output.lineBreak();
                });

            });
        }

        // If no ID matched, the output holds only the top heading.
        return output.toString();
    }

    @JsonDeserialize(builder = Parameters.Builder.class)
    @AutoValue
    public static abstract class Parameters {
        @JsonProperty("ids")
        @JsonPropertyDescription("List of asset IDs with vulnerabilities to describe")
        @NotEmpty
        public abstract List<String> ids();

        public static Builder builder() {
            return ListVulnerabilitiesTool.Parameters.Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty("ids")
            public abstract Builder ids(List<String> ids);

            public abstract ListVulnerabilitiesTool.Parameters build();

            @JsonCreator
            public static ListVulnerabilitiesTool.Parameters.Builder create() {
                // The builder has no preset values, so ids must come from the request.
                return new AutoValue_ListVulnerabilitiesTool_Parameters.Builder();
            }
        }
    }
}
