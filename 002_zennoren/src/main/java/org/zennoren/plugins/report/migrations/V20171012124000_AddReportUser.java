/*
 * Sets up the built-in roles and the system user that report generation runs as. upgrade first
 * ensures a manager role built from the REST manager permissions plus user listing and dashboard
 * reading. It then ensures an internal role with a fixed set of read permissions. Last, it ensures
 * the configured report user, holding that internal role and the reader role. The id returned by
 * the internal role call is what links the role to the user, so that step has to run before
 * ensureUser.
 */
package org.zennoren.plugins.report.migrations;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Set;
import java.util.UUID;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.rest.ReportRestPermissions;
import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;
import org.graylog2.users.RoleService;

public class V20171012124000_AddReportUser extends Migration {
    private final RoleService roleService;
    private final ReportRestPermissions reportRestPermissions;
    private final String reportUser;
    private final MigrationHelpers helpers;

    @Inject
    public V20171012124000_AddReportUser(ReportPluginConfiguration pluginConfiguration,
                                         RoleService roleService,
                                         ReportRestPermissions reportRestPermissions,
                                         MigrationHelpers helpers) {
        this.roleService = roleService;
        this.reportRestPermissions = reportRestPermissions;
        // The user name is read from the plugin configuration once, in the constructor, and reused
        // by every upgrade call.
        this.reportUser = pluginConfiguration.getUser();
        this.helpers = helpers;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2017-10-12T12:40:00Z");
    }

    public void upgrade() {
        final Set<String> managerPermissions = reportRestPermissions.managerPermissions();
        // Adds two permissions to the set that managerPermissions returns before that set is
        // passed to the role helper.
        managerPermissions.add("users:list");
        managerPermissions.add("dashboards:read");

        helpers.ensureBuiltinRole(
                "Report Manager",
                "Grants full control over report configurations and read access to dashboards and users (built-in)",
                managerPermissions);

        final Set<String> systemPermissions = ImmutableSet.of(
                "report:read",
                "streams:read",
                "dashboards:read",
                "users:list"
        );

        // Only this role's id is kept, because the report user must be given this role.
        final String roleId = helpers.ensureBuiltinRole(
                "Report System (Internal)",
                "Internal technical role. Grants Report System User necessary access to generate reports (built-in)",
                systemPermissions
        );

        helpers.ensureUser(
                reportUser,
                UUID.randomUUID().toString(),
                "Report",
                "System User (built-in)",
                "<No Mail Address>",
                Sets.newHashSet(roleId, roleService.getReaderRoleObjectId())
        );
    }
}
