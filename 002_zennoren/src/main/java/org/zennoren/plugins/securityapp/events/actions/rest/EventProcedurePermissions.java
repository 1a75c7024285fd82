/*
 * Declares the permission strings for event procedures and their steps and registers them with the
 * platform. The delete, edit and read permissions are linked to own, manage and view capabilities
 * on the matching GRN type, while the create permissions carry no capability. One built-in role is
 * also provided, and no permissions are added to the reader base.
 */
package org.zennoren.plugins.securityapp.events.actions.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.securityapp.events.actions.EventProcedureGRNTypes;
import org.zennoren.security.authzroles.BuiltinRole;
import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class EventProcedurePermissions implements PluginPermissions {
    public static final String EVENT_PROCEDURE_CREATE = "event_procedures:create";
    public static final String EVENT_PROCEDURE_DELETE = "event_procedures:delete";
    public static final String EVENT_PROCEDURE_EDIT = "event_procedures:edit";
    public static final String EVENT_PROCEDURE_READ = "event_procedures:read";
    public static final String EVENT_PROCEDURE_STEP_CREATE = "event_procedure_steps:create";
    public static final String EVENT_PROCEDURE_STEP_DELETE = "event_procedure_steps:delete";
    public static final String EVENT_PROCEDURE_STEP_EDIT = "event_procedure_steps:edit";
    public static final String EVENT_PROCEDURE_STEP_READ = "event_procedure_steps:read";

    /**
     * String list kept separately from the `Permission` set below, so a new permission has to be
     * added to both.
     */
    public static final Set<String> ALL = ImmutableSet.of(
            EVENT_PROCEDURE_CREATE,
            EVENT_PROCEDURE_DELETE,
            EVENT_PROCEDURE_EDIT,
            EVENT_PROCEDURE_READ,
            EVENT_PROCEDURE_STEP_CREATE,
            EVENT_PROCEDURE_STEP_DELETE,
            EVENT_PROCEDURE_STEP_EDIT,
            EVENT_PROCEDURE_STEP_READ);

    /**
     * Capabilities on procedures and steps map as follows: delete goes with own, edit with manage,
     * and read with view. The two create permissions stand alone, and all descriptions are empty
     * strings.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(EVENT_PROCEDURE_CREATE, ""),
            Permission.create(EVENT_PROCEDURE_DELETE, "")
                    .withOwnCapabilityFor(EventProcedureGRNTypes.EVENT_PROCEDURE),
            Permission.create(EVENT_PROCEDURE_EDIT, "")
                    .withManageCapabilityFor(EventProcedureGRNTypes.EVENT_PROCEDURE),
            Permission.create(EVENT_PROCEDURE_READ, "")
                    .withViewCapabilityFor(EventProcedureGRNTypes.EVENT_PROCEDURE),
            Permission.create(EVENT_PROCEDURE_STEP_CREATE, ""),
            Permission.create(EVENT_PROCEDURE_STEP_DELETE, "")
                    .withOwnCapabilityFor(EventProcedureGRNTypes.EVENT_PROCEDURE_STEP),
            Permission.create(EVENT_PROCEDURE_STEP_EDIT, "")
                    .withManageCapabilityFor(EventProcedureGRNTypes.EVENT_PROCEDURE_STEP),
            Permission.create(EVENT_PROCEDURE_STEP_READ, "")
                    .withViewCapabilityFor(EventProcedureGRNTypes.EVENT_PROCEDURE_STEP)
    );

    /**
     * The single built-in role grants `graylog_security:read` plus only the two create
     * permissions. It does not grant read, edit or delete on procedures or steps.
     */
    private static final ImmutableSet<BuiltinRole> BUILTIN_ROLES = ImmutableSet.of(
            BuiltinRole.create("Event Procedure Creator",
                    "Allows creation of Event Procedures and Steps (built-in)",
                    ImmutableSet.of(
                            "graylog_security:read",
                            EVENT_PROCEDURE_CREATE, EVENT_PROCEDURE_STEP_CREATE
                    ))
    );

    @Override
    public Set<Permission> permissions() {
        return this.permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // Don't add any permissions to the reader role
        return Collections.emptySet();
    }

    @Override
    public Set<BuiltinRole> builtinRoles() {
        return BUILTIN_ROLES;
    }
}
