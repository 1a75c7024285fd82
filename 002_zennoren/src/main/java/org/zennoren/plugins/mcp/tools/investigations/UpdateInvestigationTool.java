/*
 * Implements a tool that edits one existing investigation and can append evidence to it, answering
 * with a JSON string. apply runs the license check, checks investigations:edit against the given
 * ID, and rejects calls that set no update field. It then sends only the provided properties to
 * InvestigationService.editInvestigation. Evidence is added through addEvidence only when that
 * edit reports no errors. The result is one of several JSON shapes: an "error" object, a
 * serialized response with an errors list, or a success object. Parameters is read through its
 * builder, which sets no defaults, so every field other than the ID may stay null.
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

import java.util.List;

import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateEvidenceRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationResponse;

/**
 * MCP tool for updating security investigations in Graylog.
 * 
 * Concrete example:
 * <pre>
 * Input parameters:
 * {
 *   "investigation_id": "507f1f77bcf86cd799439011",
 *   "name": "Suspicious Activity Investigation",
 *   "priority": 1,
 *   "status": "Open",
 *   "assigned_to": "user:john.doe",
 *   "archived": false,
 *   "evidence_events": ["event1", "event2"],
 *   "evidence_searches": ["search1", "search2"],
 *   "evidence_dashboards": ["dashboard1", "dashboard2"]
 * }
 * 
 * Expected output:
 * {
 *   "success": true,
 *   "message": "Investigation updated successfully"
 * }
 * </pre>
 */
public class UpdateInvestigationTool extends Tool<UpdateInvestigationTool.Parameters, String> {

    public static String NAME = "update_investigation";

    /**
     * The same mapper is also passed to the base class; this copy builds the response objects and
     * serializes the service responses.
     */
    private final ObjectMapper objectMapper;
    private final InvestigationService investigationService;
    private final LicenseCheck licenseCheck;

    @Inject
    public UpdateInvestigationTool(ObjectMapper objectMapper,
                                 SchemaGeneratorProvider schemaGeneratorProvider,
                                 SecurityLicenseChecker securityLicenseCheck,
                                 InvestigationService investigationService) {
        // The multi-line description is the text the client reads to choose its arguments. It says
        // an empty errors list means success, which holds for the edit-error path. A full success
        // instead returns a {"success":true} object.
        super(objectMapper, schemaGeneratorProvider, new TypeReference<>() {}, new TypeReference<>() {},
                NAME, "Update an existing security investigation",
                """
                Updates an existing security investigation's details such as assignment, priority, status, name, evidence, or archive status.
                
                REQUIRED parameters:
                - investigation_id: The ID of the investigation to update (required)
                
                OPTIONAL parameters (at least one should be provided):
                - name: Update the investigation name
                - priority: Update priority level (integer). Check the oneOf array in the schema and use the EXACT "const" value shown there.
                - status: Update investigation status (string). Check the oneOf array in the schema and use the EXACT "const" value shown there - do NOT modify the case or spelling.
                - assigned_to: Update user or team assignment. Use null or empty string to unassign. Get valid IDs via get_possible_investigation_values tool.
                - archived: Update archive status (boolean) - true to archive, false to unarchive
                - evidence_events: Array of security event IDs to append as evidence
                - evidence_searches: Array of saved search IDs to append as evidence
                - evidence_dashboards: Array of dashboard IDs to append as evidence
                - evidence_logs: Array of individual log entries to append. Each log entry needs:
                    - index: The log index/dataset name (required)
                    - id: The log document identifier (required)
                    - timestamp: ISO-8601 timestamp or epoch milliseconds (optional)
                
                IMPORTANT: For status and priority fields, the schema includes a "oneOf" array listing all valid values.
                Each option shows a "const" field - you MUST use that exact value (including case) from the const field.
                Do NOT invent values or modify the case/spelling.
                
                Returns: A response containing any errors encountered. If errors list is empty, the update was successful.
                
                Example:
                {
                  "investigation_id": "abc123",
                  "assigned_to": "user:john.doe",
                  "priority": 2,
                  "status": "In Progress"
                }
                """);
        this.objectMapper = objectMapper;
        this.investigationService = investigationService;
        this.licenseCheck = securityLicenseCheck;
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        // Runs before the permission check and before any service call.
        McpLicenseCheck.checkLicense(licenseCheck);
        // The permission is checked against this specific investigation ID, not just the general
        // edit permission.
        if (!permissionHelper.isPermitted("investigations:edit", parameters.investigationId())) {
            return objectMapper.createObjectNode()
                    .put("error", "Permission denied: User cannot edit investigation")
                    .toString();
        }
        
        // Validate that at least one update field is provided
        if (parameters.name() == null && parameters.priority() == null && parameters.status() == null &&
            parameters.assignedTo() == null && parameters.archived() == null && 
            parameters.evidenceEvents() == null && parameters.evidenceDashboards() == null &&
            parameters.evidenceSearches() == null && parameters.evidenceLogs() == null) {
            // Returned before any service call, so a call that names only investigation_id changes
            // nothing.
            return objectMapper.createObjectNode()
                    .put("error", "No update fields provided. You must provide at least one field to update (name, priority, status, assigned_to, evidence_*, or archived)")
                    .toString();
        }
        
        // Build the update request from the provided fields only
        var requestBuilder = UpdateInvestigationRequest.builder();
        // Each property is set only when non-null, so an omitted field leaves that property of the
        // investigation as it is.
        if (parameters.name() != null) {
            requestBuilder.name(parameters.name());
        }

        if (parameters.priority() != null) {
            requestBuilder.priority(parameters.priority());
        }

        if (parameters.status() != null) {
            requestBuilder.status(parameters.status());
        }

        // An empty string is turned into null to clear the assignment. A null assigned_to never
        // reaches this branch, so it leaves the current assignee in place.
        if (parameters.assignedTo() != null) {
            // Empty string means unassign (null)
            requestBuilder.assignedTo(parameters.assignedTo().isEmpty() ? null : parameters.assignedTo());
        }

        // archived is a Boolean so that "not given" (null) differs from false. Only a non-null
        // value is sent.
        if (parameters.archived() != null) {
            requestBuilder.archived(parameters.archived());
        }

        // Edit investigation properties
        List<String> errors = investigationService.editInvestigation(parameters.investigationId(), requestBuilder.build());
        // editInvestigation has already run above, even when only evidence fields were given; in
        // that case the request carries no properties.
        try {
            // Evidence is added only after the edit returns no errors. If adding evidence then
            // fails, the edit has already been made.
            if (errors.isEmpty()) {
                // Add evidence if provided
                if (parameters.evidenceEvents() != null || parameters.evidenceSearches() != null 
                        || parameters.evidenceDashboards() != null || parameters.evidenceLogs() != null) {

                    // The outer check passes even when every evidence list is empty. In that case
                    // this builder is built with nothing set, and addEvidence is still called.
                    var evidenceBuilder = UpdateEvidenceRequest.Builder.create();
                    // Empty lists are skipped, so only non-empty categories are set on the
                    // evidence request.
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

                    // The caller's subject and search user are passed along with the request, so
                    // addEvidence receives the identity of whoever invoked the tool.
                    var evidenceResponse = investigationService.addEvidence(parameters.investigationId(), evidenceBuilder.build(),
                            permissionHelper.getSubject(), permissionHelper.getSearchUser());
                    // A null evidence response, or one with an empty errors list, falls through to
                    // the success message.
                    if (evidenceResponse != null && !evidenceResponse.errors().isEmpty()) {
                        // Returns the whole evidence response, including its errors, as JSON.
                        return objectMapper.writeValueAsString(evidenceResponse);
                    }
                }

                // Reached only when the edit had no errors and evidence was either absent or added
                // without errors.
                return objectMapper.createObjectNode()
                        .put("success", true)
                        .put("message", "Investigation updated successfully")
                        .toString();
            }

            // Return the errors reported by the edit
            UpdateInvestigationResponse response = UpdateInvestigationResponse.builder().errors(errors).build();
            // Wraps the edit's error strings in an UpdateInvestigationResponse so they serialize
            // as an errors list.
            return objectMapper.writeValueAsString(response);
        } catch (JsonProcessingException e) {
            return objectMapper.createObjectNode()
                    .put("error", "Failed to serialize response: " + e.getMessage())
                    .toString();
        }
    }

    @AutoValue
    @JsonDeserialize(builder = Parameters.Builder.class)
    public abstract static class Parameters {
        /**
         * create() sets no default for this property, so the AutoValue build() throws
         * IllegalStateException when the argument is missing.
         */
        @JsonProperty(value = "investigation_id", required = true)
        @JsonPropertyDescription("ID of the investigation to update (required)")
        public abstract String investigationId();

        @Nullable
        @JsonProperty("name")
        @JsonPropertyDescription("New name for the investigation")
        public abstract String name();

        @Nullable
        @JsonProperty("priority")
        @Min(1)
        @JsonPropertyDescription("New priority level. IMPORTANT: Check the oneOf array in the schema and use the EXACT numeric value from the 'const' field. Do NOT use the title.")
        public abstract Integer priority();

        @Nullable
        @JsonProperty("status")
        @JsonPropertyDescription("New investigation status. IMPORTANT: Check the oneOf array in the schema and use the EXACT string value from the 'const' field (e.g., 'Open', 'In Progress', 'Closed'). Match the case exactly - do NOT modify capitalization.")
        public abstract String status();

        /**
         * Only an empty string clears the assignee (see apply). Any other value is sent as the new
         * assignee ID.
         */
        @Nullable
        @JsonProperty("assigned_to")
        @JsonPropertyDescription("User or team ID to assign. Use empty string or null to unassign. Get valid IDs via get_possible_investigation_values tool.")
        public abstract String assignedTo();

        @Nullable
        @JsonProperty("archived")
        @JsonPropertyDescription("Archive status (true to archive, false to unarchive)")
        public abstract Boolean archived();

        @Nullable
        @JsonProperty("evidence_events")
        @JsonPropertyDescription("List of security event IDs to add as evidence")
        public abstract java.util.List<String> evidenceEvents();

        @Nullable
        @JsonProperty("evidence_searches")
        @JsonPropertyDescription("List of saved search IDs to add as evidence")
        public abstract java.util.List<String> evidenceSearches();

        @Nullable
        @JsonProperty("evidence_dashboards")
        @JsonPropertyDescription("List of dashboard IDs to add as evidence")
        public abstract java.util.List<String> evidenceDashboards();

        /**
         * Each EvidenceLog entry is passed unchanged into the evidence request. Only a null or
         * empty list is skipped.
         */
        @Nullable
        @JsonProperty("evidence_logs")
        @JsonPropertyDescription("List of log entries to add as evidence. Each entry must contain 'id' and 'index' fields.")
        public abstract java.util.List<EvidenceLog> evidenceLogs();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("investigation_id")
            public abstract Builder investigationId(String investigationId);

            @JsonProperty("name")
            public abstract Builder name(@Nullable String name);

            @JsonProperty("priority")
            public abstract Builder priority(@Nullable Integer priority);

            @JsonProperty("status")
            public abstract Builder status(@Nullable String status);

            @JsonProperty("assigned_to")
            public abstract Builder assignedTo(@Nullable String assignedTo);

            @JsonProperty("archived")
            public abstract Builder archived(@Nullable Boolean archived);

            @JsonProperty("evidence_events")
            public abstract Builder evidenceEvents(@Nullable java.util.List<String> evidenceEvents);

            @JsonProperty("evidence_searches")
            public abstract Builder evidenceSearches(@Nullable java.util.List<String> evidenceSearches);

            @JsonProperty("evidence_dashboards")
            public abstract Builder evidenceDashboards(@Nullable java.util.List<String> evidenceDashboards);

            @JsonProperty("evidence_logs")
            public abstract Builder evidenceLogs(@Nullable java.util.List<EvidenceLog> evidenceLogs);

            public abstract Parameters build();

            @JsonCreator
            public static Builder create() {
                // No defaults are set here, unlike a builder that pre-fills values, so every
                // optional property starts as null.
                return new AutoValue_UpdateInvestigationTool_Parameters.Builder();
            }
        }
    }
}
