/*
 * Migration that creates a built-in role holding ForwarderPermissions.ALL and then a built-in
 * user, named by the injected forwarder_user value, who gets that role plus the reader role. The
 * role is created first because its returned id is needed to build the user's role set.
 */
package org.zennoren.plugins.forwarder.migrations;

import com.google.common.collect.Sets;

import java.time.ZonedDateTime;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.plugins.forwarder.permissions.ForwarderPermissions;
import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;
import org.graylog2.users.RoleService;

public class V20200918000000_AddForwarderUser extends Migration {
    private final RoleService roleService;
    private final String forwarderUser;
    private final MigrationHelpers helpers;

    @Inject
    public V20200918000000_AddForwarderUser(@Named("forwarder_user") String forwarderUser, RoleService roleService, MigrationHelpers migrationHelpers) {
        this.roleService = roleService;
        this.forwarderUser = forwarderUser;
        this.helpers = migrationHelpers;
    }

    @Override
    public ZonedDateTime createdAt() {
        // Fixed UTC creation time for this migration, the same date that appears in the class
        // name.
        return ZonedDateTime.parse("2020-09-18T00:00:00Z");
    }

    @Override
    public void upgrade() {
        final String roleId = helpers.ensureBuiltinRole("Forwarder System (Internal)",
                "Internal technical role. Grants access to register and pull configurations for forwarders (built-in)",
                ForwarderPermissions.ALL);
        // The role set combines the id returned above with the reader role id; a new random UUID
        // string is generated and passed on every run.
        helpers.ensureUser(forwarderUser, UUID.randomUUID().toString(), "Forwarder", "System User (built-in)", "forwarder@internal.example", Sets.newHashSet(roleId, roleService.getReaderRoleObjectId()), true);
    }
}
