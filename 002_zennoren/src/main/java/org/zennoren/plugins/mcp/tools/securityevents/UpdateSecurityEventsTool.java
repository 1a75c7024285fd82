/*
 * Applies owner, status and note changes to one or more security events, then reports their
 * resulting state as a table. apply checks the license, splits the comma-separated ids into a set
 * and checks edit permission for every ID. It then runs each requested change against the whole
 * set in a fixed order, and finally reads the events back to build the output. Each change is
 * skipped when its parameter is null, or when it is empty for the text fields.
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
import jakarta.validation.constraints.NotBlank;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.mcp.server.OutputBuilder;
import org.zennoren.mcp.server.SchemaGeneratorProvider;
import org.zennoren.mcp.server.Tool;
import org.zennoren.mcp.tools.PermissionHelper;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.mcp.McpLicenseCheck;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.views.search.permissions.SearchUser;

public class UpdateSecurityEventsTool extends Tool<UpdateSecurityEventsTool.Parameters, String> {

    public static String NAME = "update_security_events";

    private final Provider<SecurityEventService> securityEventServiceProvider;

    private final LicenseCheck licenseCheck;

    @Inject
    public UpdateSecurityEventsTool(ObjectMapper objectMapper,
                                           SchemaGeneratorProvider schemaGeneratorProvider,
                                           SecurityLicenseChecker securityLicenseCheck,
                                           Provider<SecurityEventService> securityEventServiceProvider) {
        // This is description text only. The accepted fields are defined by the JsonProperty names
        // on Parameters.
        super(objectMapper,
                schemaGeneratorProvider,
                new TypeReference<>() {},
                new TypeReference<>()  {},
                NAME,
                "Update Security Events",
                """
                Params:
                    ids: string, required. Comma-separated list of Security Event IDs to update (e.g., "evt_123,evt_456").
                    owner: string, optional. Assign user/team as new owner (get IDs via get_possible_investigation_values).
                    status: string, optional. Update status (get values via get_possible_investigation_values).
                    new_notes: string, optional. Replace all existing notes with this text.
                    additional_notes: string, optional. Append this text to existing notes.
                Notes:
                    - Use get_possible_investigation_values for valid status and owner values.
                    - If both new_notes and additional_notes are provided, new_notes takes precedence and additional_notes is ignored.
                Return:
                    Security Event ID.
                """
        );

        this.securityEventServiceProvider = securityEventServiceProvider;
        this.licenseCheck = securityLicenseCheck;
    }

    @Override
    protected String apply(PermissionHelper permissionHelper, Parameters parameters) {
        McpLicenseCheck.checkLicense(licenseCheck);
        final SecurityEventService securityEventService = securityEventServiceProvider.get();
        // The raw string is split on commas and each part is trimmed. "a,b," gives {a, b}, ",a"
        // gives {"", a}, and "a, b" gives {a, b}. A repeated ID such as "a,a" is kept only once.
        final Set<String> ids = Arrays.stream(parameters.ids().split(","))
                .map(String::trim)
                .collect(Collectors.toUnmodifiableSet());
        // Every ID is checked for security_event:edit before the first write below, so permission
        // checks never interleave with updates.
        ids.forEach(i -> permissionHelper.checkPermission("security_event:edit", i));
        final SearchUser searchUser = permissionHelper.getSearchUser();

        // An empty owner string is treated like null and leaves owners unchanged.
        if(parameters.owner() != null && !parameters.owner().isEmpty()) {
            securityEventService.setOwners(ids, parameters.owner(), permissionHelper.getSubject(), searchUser);
        }
        // Status is an enum, so there is no empty case; any non-null value is applied to every ID
        // in the set.
        if(parameters.status() != null) {
            securityEventService.setStatus(ids, parameters.status(), permissionHelper.getSubject(), searchUser);
        }
        // The additional-notes step runs before the replacing-notes step. When both are given, the
        // bulkUpdate below runs last on the same IDs.
        if(parameters.additionalNotes() != null && !parameters.additionalNotes().isEmpty()) {
            securityEventService.addNotes(ids, parameters.additionalNotes(), permissionHelper.getSubject(), searchUser);
        }
        // bulkUpdate receives a callback that sets notes to the notes parameter on the builder it
        // is given.
        if(parameters.notes() != null && !parameters.notes().isEmpty()) {
            securityEventService.bulkUpdate(ids, permissionHelper.getSubject(), searchUser, b -> b.notes(parameters.notes()));
        }
        final var output = new OutputBuilder();
        output
                .h1("Security Events")
                .tableHeaders("id", "status", "owner", "notes");
        // The events are read back only after all writes, so the table reflects the state left by
        // this call.
        securityEventService.getSecurityEvents(ids, permissionHelper.getSubject()).forEach(u -> {
            // Notes shorter than 20 characters print whole. Otherwise the first 20 characters are
            // kept and "[TRUNCATED]" is appended, so a 20-character note also gets the marker, and
            // a 45-character note shows 20 characters plus the marker.
            output.tableRow(
                    u.eventId(),
                    u.status().toString(),
                    u.owner(),
                    u.notes().length() < 20 ? u.notes() : u.notes().substring(0, 20) + "[TRUNCATED]"
            );
        });
        return output.toString();

    }

    @JsonDeserialize(builder = Parameters.Builder.class)
    @AutoValue
    public static abstract class Parameters {

        /**
         * apply parses this by splitting on commas. One string, not a JSON array, carries all the
         * IDs.
         */
        @JsonProperty("ids")
        @JsonPropertyDescription("Comma-separated list of Security Event IDs to update (e.g., \"evt_123,evt_456\")")
        @NotBlank
        public abstract String ids();

        @Nullable
        @JsonProperty("owner")
        @JsonPropertyDescription("Assign user/team as new owner (get IDs via get_possible_investigation_values)")
        public abstract String owner();

        /**
         * This is typed as SecurityEvent.Status, so apply receives a parsed value or null, never
         * raw text.
         */
        @Nullable
        @JsonProperty("status")
        @JsonPropertyDescription("Update status (get values via get_possible_investigation_values)")
        public abstract SecurityEvent.Status status();

        @Nullable
        @JsonProperty("notes")
        @JsonPropertyDescription("Replace all existing notes with this text")
        public abstract String notes();

        @Nullable
        @JsonProperty("additional_notes")
        @JsonPropertyDescription("Append this text to existing notes")
        public abstract String additionalNotes();

        public static Parameters.Builder builder() {
            return Parameters.Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder {

            @JsonProperty("ids")
            public abstract Builder ids(String ids);

            @JsonProperty("owner")
            public abstract Builder owner(@Nullable String owner);

            @JsonProperty("status")
            public abstract Builder status(@Nullable SecurityEvent.Status status);

            @JsonProperty("notes")
            public abstract Builder notes(@Nullable String notes);

            /**
             * The JSON name additional_notes maps to additionalNotes(), which appends. It is
             * separate from notes, which replaces.
             */
            @JsonProperty("additional_notes")
            public abstract Builder additionalNotes(@Nullable String notes);

            @JsonCreator
            public static Parameters.Builder create() {
                // No defaults are preset, so each optional field stays null unless the request
                // sets it, and build() fails if ids is never set.
                return new AutoValue_UpdateSecurityEventsTool_Parameters.Builder();
            }

            public abstract Parameters build();
        }
    }
}
