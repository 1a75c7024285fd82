/*
 * Migration that sets up three built-in roles with widening permission sets. The injected helpers
 * make each role in turn during upgrade(). The last role takes its permissions from the injected
 * permissions object.
 */
package org.zennoren.plugins.securityapp.migrations;

import com.google.common.collect.ImmutableSet;

import java.time.ZonedDateTime;

import javax.inject.Inject;

import org.zennoren.plugins.securityapp.SecurityAppPermissions;
import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;

public class V202203281850_CreateSecurityAppRoles extends Migration {
    private final MigrationHelpers helpers;
    private final SecurityAppPermissions permissions;

    @Inject
    public V202203281850_CreateSecurityAppRoles(SecurityAppPermissions permissions, MigrationHelpers helpers) {
        this.helpers = helpers;
        this.permissions = permissions;
    }

    @Override
    public ZonedDateTime createdAt() {
        // Returns a fixed instant parsed from ISO-8601 text with zone Z (UTC), so the value is the
        // same on every call.
        return ZonedDateTime.parse("2022-03-28T18:50Z");
    }

    @Override
    public void upgrade() {
        helpers.ensureBuiltinRole(
                "Security Reader",
                "Grants read access to the Graylog Security application (built-in)",
                ImmutableSet.of("graylog_security:read"));
        // Repeats the security read permission, so this role alone grants everything Security
        // Reader grants plus configuration read.
        helpers.ensureBuiltinRole(
                "Anomaly Detection Reader",
                "Grants read access to Graylog Anomaly Detection configurations (built-in)",
                ImmutableSet.of(
                        "graylog_security:read",
                        "anomaly_configuration:read"));
        // Uses whatever allPermissions() returns when the migration runs, not a fixed list written
        // here.
        helpers.ensureBuiltinRole(
                "Anomaly Detection Manager",
                "Grants full control over Graylog Anomaly Detection configurations (built-in)",
                permissions.allPermissions());
    }
}
