/*
 * Declares the permission strings for team sync backends and for collections and their entities,
 * and exposes each one with a readable description through the PluginPermissions contract.
 * Resources check the public constants, and the platform reads the same values from permissions().
 * The set of base permissions given to readers is empty, so a reader gets none of these by
 * default.
 */
package org.zennoren.plugins.security;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * The permissions that the team sync backend and collection resources check, beside the team ones.
 */
public class AdditionalRestPermissions implements PluginPermissions {
    /**
     * Each value has the form "domain:action". Resources and permissions() have to use the same
     * constant, or a check would test a permission that was never registered.
     */
    public static final String TEAMSYNCBACKEND_CREATE = "teamsyncbackend:create";
    public static final String TEAMSYNCBACKEND_READ = "teamsyncbackend:read";
    public static final String TEAMSYNCBACKEND_EDIT = "teamsyncbackend:edit";
    public static final String TEAMSYNCBACKEND_DELETE = "teamsyncbackend:delete";
    public static final String TEAMSYNCBACKEND_EXECUTE = "teamsyncbackend:execute";
    /**
     * This is a separate domain from teamsyncbackend, so being allowed to run a sync does not
     * allow testing a backend.
     */
    public static final String TEAMSYNCTESTBACKEND_EXECUTE = "teamsynctestbackend:execute";
    public static final String COLLECTIONS_CREATE = "collections:create";
    public static final String COLLECTIONS_READ = "collections:read";
    public static final String COLLECTIONS_EDIT = "collections:edit";
    public static final String COLLECTIONS_DELETE = "collections:delete";
    /**
     * Domain is collection_entities, distinct from collections, so listing entities needs its own
     * grant even with collections:read.
     */
    public static final String COLLECTION_ENTITIES_LIST = "collection_entities:list";
    public static final String COLLECTION_ENTITIES_EDIT = "collection_entities:edit";

    /**
     * Built once per instance. It holds all twelve constants above, each exactly once; a new
     * constant must also be added here to be registered.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(TEAMSYNCBACKEND_CREATE, "Create team sync backends"),
            Permission.create(TEAMSYNCBACKEND_READ, "Read team sync backends"),
            Permission.create(TEAMSYNCBACKEND_EDIT, "Edit team sync backends"),
            Permission.create(TEAMSYNCBACKEND_DELETE, "Delete team sync backends"),
            Permission.create(TEAMSYNCBACKEND_EXECUTE, "Run team syncs"),
            Permission.create(TEAMSYNCTESTBACKEND_EXECUTE, "Test team sync backends"),
            Permission.create(COLLECTIONS_CREATE, "Create collections"),
            Permission.create(COLLECTIONS_READ, "Read collections"),
            Permission.create(COLLECTIONS_EDIT, "Edit collections"),
            Permission.create(COLLECTIONS_DELETE, "Delete collections"),
            Permission.create(COLLECTION_ENTITIES_LIST, "List the entities of collections"),
            Permission.create(COLLECTION_ENTITIES_EDIT, "Change the entities of collections"));

    @Override
    public Set<Permission> permissions() {
        // The same immutable set is returned on every call, so callers cannot change it.
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // An empty set means this plugin adds nothing to what readers get.
        return Set.of();
    }
}
