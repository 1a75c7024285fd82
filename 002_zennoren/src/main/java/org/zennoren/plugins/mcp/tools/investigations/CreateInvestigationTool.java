/*
 * Implements the create_investigation tool, which turns a deserialized Parameters value into a new
 * investigation and then attaches the supplied evidence when the caller may edit it. apply first
 * checks the license and the investigations:create permission. It then builds a
 * CreateInvestigationRequest from name, priority, status and the optional note and assignee, and
 * creates the investigation under the current user's ID. Evidence goes in through a separate
 * addEvidence call on the new ID, after which the investigation is read again. Each return inside
 * apply gives back a JSON string: the investigation, an evidence response carrying errors, or an
 * object with a single error field.
 */
package org.zennoren.plugins.mcp.tools.investigations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.validation.constraints.Min;

import java.util.Collections;
import java.util.List;

import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.rest.CreateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateEvidenceRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationResponse;

/**
 * Tool for creating new investigations
 */
public class CreateInvestigationTool extends Tool<CreateInvestigationTool.Parameters, String> {
    /**
     * Tool name handed to the Tool base class in the constructor.
     */
    public static String NAME = "create_investigation";

    private final ObjectMapper objectMapper;
    private final InvestigationService investigationService;
    /**
     * Holds the injected SecurityLicenseChecker under the LicenseCheck type that
     * McpLicenseCheck.checkLicense takes.
     */
    private final LicenseCheck licenseCheck;

    /**
     * Registers Parameters as the input type and String as the output type with the base class,
     * together with a short title and the long usage text shown to clients. Both the usage text
     * and the property descriptions tell clients to copy the const values from the schema's oneOf
     * arrays for status and priority.
     */
    @Inject
    public CreateInvestigationTool(ObjectMapper objectMapper, SchemaGeneratorProvider schemaGeneratorProvider, SecurityLicenseChecker securityLicenseChecker, InvestigationService investigationService) {
        super(objectMapper,
                schemaGeneratorProvider,
                new TypeReference<CreateInvestigationTool.Parameters>() {},
                new TypeReference<String>() {},
                NAME,
                "Create a new security investigation",
                """
                        Creates a new security investigation for tracking and managing security incidents.
                        
                        REQUIRED parameters:
                        - name: A descriptive name for the investigation
                        - priority: Investigation priority level (integer). Check the oneOf array in the schema and use the EXACT "const" value shown there.
                        - status: Current investigation status (string). Check the oneOf array in the schema and use the EXACT "const" value shown there - do NOT modify the case or spelling.
                        
                        OPTIONAL parameters:
                        - assigned_to: User or team ID to assign this investigation to
                        - note: Initial note or description for the investigation
                        - evidence_events: Array of security event IDs to attach as evidence
                        - evidence_searches: Array of saved search IDs to attach as evidence
                        - evidence_dashboards: Array of dashboard IDs to attach as evidence
                        - evidence_logs: Array of individual log entries to attach. Each log entry needs:
                            - index: The log index/dataset name (required)
                            - id: The log document identifier (required)
                            - timestamp: ISO-8601 timestamp or epoch milliseconds (optional)
                        
                        IMPORTANT: For status and priority fields, the schema includes a "oneOf" array listing all valid values.
                        Each option shows a "const" field - you MUST use that exact value (including case) from the const field.
                        Do NOT invent values or modify the case/spelling.
                        
                        Returns: The created investigation object with all details including ID, timestamps, and attached evidence.
                        
                        Example:
                        {
                          "name": "Suspicious login attempts from unusual location",
                          "priority": 1,
                          "status": "Open",
                          "note": "Multiple failed login attempts detected from IP 192.168.1.100"
                        }
                        """
                );

        // Kept for building error objects and serializing results in apply.
        this.objectMapper = objectMapper;
        this.investigationService = investigationService;
        this.licenseCheck = securityLicenseChecker;
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, CreateInvestigationTool.Parameters parameters) {
        // The license check comes first, ahead of the permission check and every service call.
        McpLicenseCheck.checkLicense(licenseCheck);

        // Without investigations:create the method stops here and returns {"error":"Permission
        // denied: User cannot create investigations"}, and nothing is created.
        if (!permissionHelper.isPermitted("investigations:create")) {
            return objectMapper.createObjectNode()
                    .put("error", "Permission denied: User cannot create investigations")
                    .toString();
        }

        // Build create request
        CreateInvestigationRequest.Builder builder = CreateInvestigationRequest.Builder.create()
                .name(parameters.name())
                .priority(parameters.priority())
                .status(parameters.status());

        // note and assigned_to are optional, so they reach the request builder only when present.
        // name, priority and status are always passed because Parameters requires them.
        if (parameters.note() != null) {
            builder.note(parameters.note());
        }

        if (parameters.assignedTo() != null) {
            builder.assignedTo(parameters.assignedTo());
        }

        // Create the investigation
        Investigation investigation = investigationService.createInvestigation(builder.build(), permissionHelper.getCurrentUser().getId());

        // A null result from createInvestigation skips all evidence handling and falls through to
        // the generic failure object at the end.
        if (investigation != null) {
            // The try covers both writeValueAsString calls below, so a serialization failure of
            // either the evidence response or the investigation becomes an error object instead of
            // an exception.
            try {
                // If evidence is provided, add it to the created investigation
                if (permissionHelper.isPermitted("investigations:edit", investigation.id()) &&
                    (parameters.evidenceEvents() != null || parameters.evidenceSearches() != null ||
                     parameters.evidenceDashboards() != null || parameters.evidenceLogs() != null)) {

                    // Collects only the evidence kinds that have entries. The edit permission is
                    // checked against the new investigation's ID, so a caller without edit rights
                    // still gets the investigation created, just with no evidence attached.
                    UpdateEvidenceRequest.Builder evidenceBuilder = UpdateEvidenceRequest.Builder.create();

                    // Empty lists, which Builder.create puts in place for omitted properties, are
                    // skipped here, so the request only carries lists with at least one entry.
                    if (parameters.evidenceEvents() != null && !parameters.evidenceEvents().isEmpty()) {
                        evidenceBuilder.events(parameters.evidenceEvents());
                    }
                    if (parameters.evidenceSearches() != null && !parameters.evidenceSearches().isEmpty()) {
                        evidenceBuilder.searches(parameters.evidenceSearches());
                    }
                    if (parameters.evidenceDashboards() != null && !parameters.evidenceDashboards().isEmpty()) {
                        evidenceBuilder.dashboards(parameters.evidenceDashboards());
                    }
                    if (parameters.evidenceLogs() != null && !parameters.evidenceLogs().isEmpty()) {
                        evidenceBuilder.logs(parameters.evidenceLogs());
                    }

                    // Uses the subject and search user from the permission helper, whereas
                    // creation above used the current user's ID.
                    UpdateInvestigationResponse response = investigationService.addEvidence(investigation.id(), evidenceBuilder.build(), permissionHelper.getSubject(), permissionHelper.getSearchUser());

                    // When the evidence step reports errors, the response itself is returned in
                    // place of the investigation. The caller sees the errors even though the
                    // investigation already exists and stays created.
                    if (response != null && !response.errors().isEmpty()) {
                        // If there were errors, return the response with errors
                        return objectMapper.writeValueAsString(response);
                    }
                    // Read again so the returned object carries the evidence just attached.
                    investigation = investigationService.getById(investigation.id()).orElse(investigation);
                }

                // Serialises the investigation, read again after addEvidence when evidence was
                // attached.
                return objectMapper.writeValueAsString(investigation);
            } catch (JsonProcessingException e) {
                // The exception message is appended to the error text, e.g. {"error":"Failed to
                // serialize investigation: ..."}.
                return objectMapper.createObjectNode()
                        .put("error", "Failed to serialize investigation: " + e.getMessage())
                        .toString();
            }
        }

        // Reached only when createInvestigation returned null.
        return objectMapper.createObjectNode()
                .put("error", "Failed to create investigation")
                .toString();
    }

    @JsonDeserialize(builder = CreateInvestigationTool.Parameters.Builder.class)
    @AutoValue
    public static abstract class Parameters {
        @JsonProperty(value = "name", required = true)
        @JsonPropertyDescription("Name of the investigation (required)")
        public abstract String name();

        @JsonProperty(value = "priority", required = true)
        @Min(1) // Priority must be a positive integer
        @JsonPropertyDescription("Priority level (required). IMPORTANT: Check the oneOf array in the schema and use the EXACT numeric value from the 'const' field. Do NOT use the title.")
        public abstract Integer priority();

        @JsonProperty(value = "status", required = true)
        @JsonPropertyDescription("Investigation status (required). IMPORTANT: Check the oneOf array in the schema and use the EXACT string value from the 'const' field (e.g., 'open', 'closed'). Match the case exactly - do NOT modify capitalization.")
        public abstract String status();

        @Nullable
        @JsonProperty(value = "assigned_to")
        @JsonPropertyDescription("User or team ID to assign. Get valid IDs via get_possible_investigation_values tool.")
        public abstract String assignedTo();

        @Nullable
        @JsonProperty(value = "note")
        @JsonPropertyDescription("Note to append to investigation")
        public abstract String note();

        @Nullable
        @JsonProperty(value = "evidence_events")
        @JsonPropertyDescription("List of security event IDs to add as evidence")
        public abstract List<String> evidenceEvents();

        @Nullable
        @JsonProperty(value = "evidence_searches")
        @JsonPropertyDescription("List of saved search IDs to add as evidence")
        public abstract List<String> evidenceSearches();

        @Nullable
        @JsonProperty(value = "evidence_dashboards")
        @JsonPropertyDescription("List of dashboard IDs to add as evidence")
        public abstract List<String> evidenceDashboards();

        @Nullable
        @JsonProperty(value = "evidence_logs")
        @JsonPropertyDescription("List of log entries to add as evidence. Each entry must contain 'id' and 'index' fields.")
        public abstract List<EvidenceLog> evidenceLogs();

        /**
         * Delegates to Builder.create, so code that builds Parameters directly gets the same
         * empty-list defaults as deserialization.
         */
        public static CreateInvestigationTool.Parameters.Builder builder() {
            return CreateInvestigationTool.Parameters.Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty("name")
            public abstract Builder name(String name);

            @JsonProperty("priority")
            public abstract Builder priority(Integer priority);

            @JsonProperty("status")
            public abstract Builder status(String status);

            @JsonProperty("assigned_to")
            public abstract Builder assignedTo(@Nullable String assignedTo);

            @JsonProperty("note")
            public abstract Builder note(@Nullable String note);

            @JsonProperty("evidence_events")
            public abstract Builder evidenceEvents(@Nullable List<String> evidenceEvents);

            @JsonProperty("evidence_searches")
            public abstract Builder evidenceSearches(@Nullable List<String> evidenceSearches);

            @JsonProperty("evidence_dashboards")
            public abstract Builder evidenceDashboards(@Nullable List<String> evidenceDashboards);

            @JsonProperty("evidence_logs")
            public abstract Builder evidenceLogs(@Nullable List<EvidenceLog> evidenceLogs);

            public abstract CreateInvestigationTool.Parameters build();

            /**
             * Jackson's entry point for deserialization. The four evidence lists start as empty
             * lists, so a request that omits them yields empty lists rather than null. The
             * per-list isEmpty checks in apply then leave those lists out of the evidence request.
             */
            @JsonCreator
            public static CreateInvestigationTool.Parameters.Builder create() {
                return new AutoValue_CreateInvestigationTool_Parameters.Builder()
                        .evidenceEvents(Collections.emptyList())
                        .evidenceSearches(Collections.emptyList())
                        .evidenceDashboards(Collections.emptyList())
                        .evidenceLogs(Collections.emptyList());
            }
        }
    }
}
