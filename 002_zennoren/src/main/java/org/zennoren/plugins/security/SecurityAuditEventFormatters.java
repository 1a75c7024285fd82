/*
 * Maps audit event types from the security plugin to format descriptors that turn an audit record
 * into a one-line message. Each descriptor names its attributes, gives the JSON paths into the
 * record where each value can be found, and holds one message template for each action. Actions
 * use ${name} placeholders for those attributes.
 */
package org.zennoren.plugins.security;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;

import static org.zennoren.plugins.auditlog.formatter.FormatDescriptor.buildObject;

/**
 * How the audit log words the events of TeamAuditEventTypes and TeamSyncAuditEventTypes: each key
 * is an event type without its action.
 */
public class SecurityAuditEventFormatters {
    /**
     * A single shared instance that builds the plugin URNs for both descriptors.
     */
    private static final GraylogURN URN = new GraylogURN();

    /**
     * The map is immutable and built in class initialization. Any action added to the event types
     * needs a matching addAction here, or the formatter has no template for it.
     */
    public static final Map<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put("security:team", buildObject(URN.pluginURN("security", "team"))
                    .addAttribute("teamId", "$.response_entity.id", "$.path_params.teamId[0]")
                    .addAttribute("teamName", "$.response_entity.name", "$.request_entity.entity.name", "$.request_entity.name")
                    .addAttribute("userId", "$.path_params.userId[0]")
                    .addAction("create", "team \"${teamName}\" (${teamId}) created")
                    .addAction("update", "team ${if teamName}\"${teamName}\" ${end}(${teamId}) updated")
                    .addAction("delete", "team ${teamId} deleted")
                    .addAction("adduser", "users added to team ${teamId}")
                    .addAction("removeuser", "user ${userId} removed from team ${teamId}")
                    .addAction("addroles", "roles added to team ${teamId}")
                    .addAction("removeroles", "roles removed from team ${teamId}")
                    .build())
            .put("security:team-sync-backend", buildObject(URN.pluginURN("security", "team-sync-backend"))
                    .addAttribute("authServiceId", "$.path_params.authServiceId[0]")
                    .addAction("create", "team sync configuration for authentication service ${authServiceId} created")
                    .addAction("update", "team sync configuration for authentication service ${authServiceId} updated")
                    .addAction("delete", "team sync configuration for authentication service ${authServiceId} deleted")
                    .addAction("trigger", "team sync for authentication service ${authServiceId} started")
                    .build())
            .build();
}
