/*
 * Lists installed Illuminate content packs as text for a tool call. apply checks the licence and
 * the read permission, then takes one of two paths. With only_active_bundles it writes the
 * non-core processing and spotlight packs of the active bundle as list items, optionally keeping
 * only enabled ones. Otherwise it writes every bundle in parsed-version order, each under a
 * heading, with its packs as a list or a table. Both paths append to one OutputBuilder, and its
 * text is the result; Parameters holds the three JSON options and their defaults.
 */
package org.zennoren.plugins.mcp.tools.illuminate;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.zafarkhaja.semver.Version;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.List;

import org.zennoren.mcp.server.OutputBuilder;
import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.enterprise.EnterpriseLicenseCheck;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.graylog2.web.customization.CustomizationConfig;

import static java.util.function.Predicate.not;
import static org.graylog2.shared.utilities.StringUtils.f;

public class ListIlluminatePacksTool extends Tool<ListIlluminatePacksTool.Parameters, String> {
    public static String NAME = "list_illuminate_content_packs";

    private final BundleService bundleService;
    /**
     * Pack fields written for each entry, in this order; the all-bundles path also uses them as
     * table headers, so headers and row cells line up.
     */
    private final List<String> outputKeys = List.of("id", "title", "enabled", "requirements", "pack_id");
    private final LicenseCheck licenseCheck;

    @Inject
    public ListIlluminatePacksTool(ObjectMapper objectMapper,
                                   CustomizationConfig customizationConfig,
                                   SchemaGeneratorProvider schemaGeneratorProvider,
                                   EnterpriseLicenseCheck enterpriseLicenseCheck,
                                   BundleService bundleService) {
        // The two empty anonymous TypeReference subclasses keep the Parameters and String type
        // arguments available at runtime; the short description embeds the configured product
        // name.
        super(objectMapper,
                schemaGeneratorProvider,
                new TypeReference<>() {},
                new TypeReference<>() {},
                NAME,
                f("List Illuminate content packs for %s Security.", customizationConfig.productName()),
                """
List installed Illuminate content packs.
Params:
    only_active_bundles: boolean, optional. If true, only content packs for the active illuminate bundles are returned. Otherwise, all packs for all bundles installed are returned. Defaults to true.
    only_enabled_packs: boolean, optional. If true, only enabled content packs are returned. Otherwise, all packs for the selected bundles are returned. Defaults to false.
Returns:
    List of content pack descriptions.
""");
        this.bundleService = bundleService;
        this.licenseCheck = enterpriseLicenseCheck;
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        McpLicenseCheck.checkLicense(licenseCheck);
        permissionHelper.checkPermission("illuminate_bundle_management:read");

        var output = new OutputBuilder();
        if (parameters.onlyActive) {
            bundleService.getActiveBundle().ifPresent(bundle -> {
                try (var packStream = bundle.packs().stream();
                     var spotlightPackStream = bundle.spotlightPacks().stream()) {

                    // The second filter drops a pack only when it is disabled and
                    // only_enabled_packs is true. With only_enabled false every non-core pack
                    // passes; with it true only enabled ones do. Core packs are always skipped,
                    // and this path writes list items whatever output_format says.
                    packStream.filter(not(ProcessingPackRecord::isCore))
                            .filter(not(ProcessingPackRecord::enabled).and(p -> parameters.onlyEnabled).negate())
                            .forEach(pack -> output.unorderedListKVItem(pack, outputKeys));
                    spotlightPackStream.filter(not(SpotlightPackRecord::isCore))
                            .filter(not(SpotlightPackRecord::enabled).and(p -> parameters.onlyEnabled).negate())
                            .forEach(pack -> output.unorderedListKVItem(pack, outputKeys));
                }
            });
        } else {
            // List All
            try (var bundleStream = bundleService.streamAll()) {
                // Bundles are sorted ascending by the version parsed from their version string, so
                // 1.5.0 comes before 2.0.0. nullsFirst places a null parse result ahead of every
                // real version instead of failing the comparison.
                bundleStream.sorted(Comparator.comparing(b -> IlluminateVersionParser.parse(b.version()),
                                Comparator.nullsFirst(Version::compareTo)))
                        .forEach(bundle -> {
                            output.h1(f("Bundle %s (id: %s)", bundle.title(), bundle.id()))
                                    .paragraph(bundle.description());
                            // This path writes only packs(), core or not and enabled or not.
                            // output_format picks list items for LIST; for any other value, TABLE
                            // included, it writes a table whose headers are repeated for each
                            // bundle.
                            if (parameters.outputFormat == OutputBuilder.OutputFormat.LIST) {
                                bundle.packs().forEach(pack -> output.unorderedListKVItem(pack, outputKeys));
                            } else {
                                output.tableHeaders(outputKeys);
                                bundle.packs().forEach(pack -> output.tableRow(pack, outputKeys));
                            }
                            output.lineBreak();
                        });
            }
        }

        return output.toString();
    }

    public static class Parameters {
        /**
         * Nulls.SKIP makes an explicit JSON null keep the field's default, so a null
         * only_active_bundles still means true.
         */
        @JsonSetter(value = "only_active_bundles", nulls = Nulls.SKIP)
        boolean onlyActive = true;
        @JsonSetter(value = "only_enabled_packs", nulls = Nulls.SKIP)
        boolean onlyEnabled = false;
        @JsonSetter(value = "output_format", nulls = Nulls.SKIP)
        OutputBuilder.OutputFormat outputFormat = OutputBuilder.OutputFormat.TABLE;
    }
}
