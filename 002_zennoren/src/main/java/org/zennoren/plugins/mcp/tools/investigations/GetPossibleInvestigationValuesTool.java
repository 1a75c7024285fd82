/*
 * Implements a tool that takes no arguments and returns, as one JSON object, the values callers
 * may use when filling investigation fields. These are the users visible for investigations:read,
 * the visible teams, and a page each of statuses and priorities. apply checks the license, fetches
 * each list from its service, converts the results with the base class's object mapper and places
 * them under the keys users, teams, statuses and priorities.
 */
package org.zennoren.plugins.mcp.tools.investigations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;

import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.common.SecurityAppPermissionsService;
import org.zennoren.plugins.securityapp.investigations.PriorityService;
import org.zennoren.plugins.securityapp.investigations.StatusService;
import org.graylog2.rest.models.SortOrder;

public class GetPossibleInvestigationValuesTool extends Tool<GetPossibleInvestigationValuesTool.Parameters, String> {
    public static String NAME = "get_possible_investigation_values";

    private final SecurityAppPermissionsService permissionsService;
    private final StatusService statusService;
    private final PriorityService priorityService;
    private final LicenseCheck licenseCheck;

    /**
     * Unlike the create tool it keeps no ObjectMapper of its own; apply uses getObjectMapper()
     * from the Tool base, which receives the same mapper here.
     */
    @Inject
    public GetPossibleInvestigationValuesTool(
            ObjectMapper objectMapper,
            SchemaGeneratorProvider schemaGeneratorProvider,
            SecurityAppPermissionsService permissionsService,
            SecurityLicenseChecker securityLicenseChecker,
            StatusService statusService,
            PriorityService priorityService) {
        super(objectMapper,
                schemaGeneratorProvider,
                new TypeReference<Parameters>() {},
                new TypeReference<String>() {},
                NAME,
                "Get possible Investigation values",
                """
                        Get all possible values to use when assigning investigation priorities, status, users, and teams.
                        """);

        this.permissionsService = permissionsService;
        this.statusService = statusService;
        this.priorityService = priorityService;
        this.licenseCheck = securityLicenseChecker;
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        // The license check comes first. No permission check follows in this method; the user and
        // team lookups receive the current user instead.
        McpLicenseCheck.checkLicense(licenseCheck);

        final ObjectNode root = getObjectMapper().createObjectNode();

        root.set("users", getObjectMapper().valueToTree(permissionsService.getVisibleUsers("investigations:read", permissionHelper.getCurrentUser())));
        root.set("teams", getObjectMapper().valueToTree(permissionsService.getVisibleTeams(permissionHelper.getCurrentUser())));
        // Statuses and priorities use the same findPaginated arguments except for the sort field,
        // status or priority, in ascending order. The whole returned page object goes through
        // valueToTree, so its structure appears under the key as it is.
        root.set("statuses", getObjectMapper().valueToTree(statusService.findPaginated("", 1, 15, SortOrder.fromString("asc"), "status", null)));
        root.set("priorities", getObjectMapper().valueToTree(priorityService.findPaginated("", 1, 15, SortOrder.fromString("asc"), "priority", null)));

        return root.toString();
    }

    /**
     * Has no properties, so the tool's input schema declares no arguments.
     */
    @JsonDeserialize(builder = Parameters.Builder.class)
    @AutoValue
    public static abstract class Parameters {
        public static Parameters.Builder builder() {
            return Parameters.Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            public abstract Parameters build();

            /**
             * Jackson's entry point when the empty input object is deserialized.
             */
            @JsonCreator
            public static Parameters.Builder create() {
                return new AutoValue_GetPossibleInvestigationValuesTool_Parameters.Builder();
            }
        }
    }
}
