/*
 * Renders the steps of the requested event procedures as Markdown. The constructor builds the
 * title and description from the configured product name and resolves the procedure service once.
 * Each call checks the license, then writes a top heading followed by one section per procedure
 * found. Each section lists the procedure's title and description, then its steps, numbered from
 * 1, with each step's embedded action quoted when present.
 */
package org.zennoren.plugins.mcp.tools.securityevents;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Set;

import org.zennoren.events.procedures.EventProcedureStep;
import org.zennoren.mcp.server.OutputBuilder;
import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureService;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.web.customization.CustomizationConfig;

public class DescribeEventProceduresTool extends Tool<DescribeEventProceduresTool.Parameters, String> {
    /**
     * Passed to the base constructor as the tool's name.
     */
    public static String NAME = "describe_event_procedures";

    private final EventProcedureService eventProcedureService;
    private final LicenseCheck licenseCheck;

    @Inject
    public DescribeEventProceduresTool(ObjectMapper objectMapper,
                                       SchemaGeneratorProvider schemaGeneratorProvider,
                                       CustomizationConfig customizationConfig,
                                       SecurityLicenseChecker securityLicenseCheck,
                                       Provider<EventProcedureService> eventProcedureServiceProvider) {
        // The description's %1$s placeholder is filled with the product name through
        // String.formatted, and the title is built the same way with StringUtils.f.
        super(objectMapper, schemaGeneratorProvider, new TypeReference<>() {
                }, new TypeReference<>() {
                },
                NAME,
                StringUtils.f("Describe Event Procedures from %s Security", customizationConfig.productName()),
                """
                        Get detailed information about specific %1$s Security Event Procedures by their IDs.

                        Params:
                            ids: array of strings, required. List of Security Event Procedure IDs to describe.

                        Returns:
                            Markdown with details for each event procedure.
                        """.formatted(customizationConfig.productName())
        );

        this.licenseCheck = securityLicenseCheck;
        // The provider is dereferenced here, so the same service instance serves every later call
        // to this tool.
        this.eventProcedureService = eventProcedureServiceProvider.get();
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        McpLicenseCheck.checkLicense(licenseCheck);
        OutputBuilder output = new OutputBuilder();
        output.h1("Event Procedures");
        // Sections appear in the iteration order of the incoming Set, which need not match the
        // order the caller listed the ids.
        parameters.ids().forEach(id -> {
            // An id with no procedure adds nothing to the output, so a request where no id matches
            // returns only the top heading.
            this.eventProcedureService.get(id).ifPresent(eventProcedure -> {
                output.h2("Event Procedure " + eventProcedure.id())
                        .paragraph("Title: " + eventProcedure.title())
                        .paragraph("Description: " + eventProcedure.description())
                        .h3("Steps");
                // Display numbers are the list index plus one: index 0 prints as "Step 1.
                // <title>", index 2 as "Step 3. <title>".
                for (int i = 0; i < eventProcedure.steps().size(); i++) {
                    EventProcedureStep step = eventProcedure.steps().get(i);
                    output.h4("Step %d. %s".formatted(i + 1, step.title())).paragraph(step.description());
                    // A step without an action gets no blockquote; the action is printed through
                    // string concatenation.
                    if (step.action() != null) {
                        output.blockquote("Embedded action: " + step.action());
                    }
                }
            });
        });

        // The whole Markdown document is returned as plain text, which is the tool's declared
        // String result.
        return output.toString();
    }

    /**
     * required = true marks ids as mandatory in the JSON binding; an empty set is still accepted
     * and yields only the heading.
     */
    public record Parameters(@JsonProperty(value = "ids", required = true) Set<String> ids) {
    }
}
