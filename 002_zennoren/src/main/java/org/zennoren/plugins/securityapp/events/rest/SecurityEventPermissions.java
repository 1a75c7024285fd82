/*
 * Declares the permission strings for security events and registers four of them through the
 * plugin permissions interface; the remaining constants are public static sets.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class SecurityEventPermissions implements PluginPermissions {

    public static final String SECURITY_EVENT_CREATE = "security_event:create";
    public static final String SECURITY_EVENT_EDIT = "security_event:edit";
    public static final String SECURITY_EVENT_DELETE = "security_event:delete";
    public static final String SECURITY_EVENT_EXECUTE_NOTIFICATIONS = "security_event:execute_notifications";

    /**
     * Event definition and notification permissions. This class does not register them; it only
     * folds them into ALL.
     */
    public static final Set<String> MANAGER_DEPENDENCIES = ImmutableSet.of(
            "eventdefinitions:create",
            "eventdefinitions:edit",
            "eventdefinitions:delete",
            "eventnotifications:create",
            "eventnotifications:read",
            "eventnotifications:edit",
            "eventnotifications:delete"
    );

    /**
     * Eleven strings in insertion order: the four security event permissions followed by the seven
     * dependencies. The builder would silently drop a duplicate.
     */
    public static final Set<String> ALL = ImmutableSet.<String>builder()
            .add(SECURITY_EVENT_CREATE)
            .add(SECURITY_EVENT_EDIT)
            .add(SECURITY_EVENT_DELETE)
            .add(SECURITY_EVENT_EXECUTE_NOTIFICATIONS)
            .addAll(MANAGER_DEPENDENCIES)
            .build();

    /**
     * Only these four are reported by permissions(), each with an empty description.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(SECURITY_EVENT_CREATE, ""),
            Permission.create(SECURITY_EVENT_EDIT, ""),
            Permission.create(SECURITY_EVENT_DELETE, ""),
            Permission.create(SECURITY_EVENT_EXECUTE_NOTIFICATIONS, "")
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // No security event permission is granted as a reader base permission.
        return Collections.emptySet();
    }
}
