/*
 * Declares twelve permission strings: create, read, edit and delete for each of forwarders, input
 * profiles and forwarder inputs, each with a description. permissions() returns the described set,
 * ALL holds the same strings without descriptions, and readerBasePermissions() adds none of them
 * to readers' base permissions.
 */
package org.zennoren.plugins.forwarder.permissions;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * Permissions on forwarders, input profiles and the inputs of a profile. ALL is what the built-in
 * forwarder role holds.
 */
public class ForwarderPermissions implements PluginPermissions {
    /**
     * Also the permission the gRPC authorization interceptor requires, so a token's user needs it
     * before a forwarder can make any call.
     */
    public static final String FORWARDERS_CREATE = "forwarders:create";
    public static final String FORWARDERS_READ = "forwarders:read";
    public static final String FORWARDERS_EDIT = "forwarders:edit";
    public static final String FORWARDERS_DELETE = "forwarders:delete";
    public static final String INPUTPROFILES_CREATE = "inputprofiles:create";
    public static final String INPUTPROFILES_READ = "inputprofiles:read";
    public static final String INPUTPROFILES_EDIT = "inputprofiles:edit";
    public static final String INPUTPROFILES_DELETE = "inputprofiles:delete";
    public static final String FORWARDERINPUTS_CREATE = "forwarderinputs:create";
    public static final String FORWARDERINPUTS_READ = "forwarderinputs:read";
    public static final String FORWARDERINPUTS_EDIT = "forwarderinputs:edit";
    public static final String FORWARDERINPUTS_DELETE = "forwarderinputs:delete";

    /**
     * Guava's ImmutableSet keeps insertion order, so permissions() lists them in the order written
     * here.
     */
    private static final ImmutableSet<Permission> PERMISSIONS = ImmutableSet.of(
            Permission.create(FORWARDERS_CREATE, "Register forwarders"),
            Permission.create(FORWARDERS_READ, "Read forwarders"),
            Permission.create(FORWARDERS_EDIT, "Edit forwarders"),
            Permission.create(FORWARDERS_DELETE, "Delete forwarders"),
            Permission.create(INPUTPROFILES_CREATE, "Create input profiles"),
            Permission.create(INPUTPROFILES_READ, "Read input profiles"),
            Permission.create(INPUTPROFILES_EDIT, "Edit input profiles"),
            Permission.create(INPUTPROFILES_DELETE, "Delete input profiles"),
            Permission.create(FORWARDERINPUTS_CREATE, "Create forwarder inputs"),
            Permission.create(FORWARDERINPUTS_READ, "Read forwarder inputs"),
            Permission.create(FORWARDERINPUTS_EDIT, "Edit forwarder inputs"),
            Permission.create(FORWARDERINPUTS_DELETE, "Delete forwarder inputs"));

    /**
     * Derived from PERMISSIONS, so a permission added above is in ALL too; it must stay below
     * PERMISSIONS because static fields initialise in textual order. The result is unmodifiable
     * and has no defined order.
     */
    public static final Set<String> ALL = PERMISSIONS.stream().map(Permission::permission).collect(Collectors.toUnmodifiableSet());

    @Override
    public Set<Permission> permissions() {
        return PERMISSIONS;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        return Set.of();
    }
}
