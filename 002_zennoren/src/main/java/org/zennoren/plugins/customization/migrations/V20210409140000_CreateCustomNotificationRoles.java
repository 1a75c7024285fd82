/*
 * Migration that sets up two built-in roles for custom notifications through MigrationHelpers. The
 * editor role gets read and update permissions, the viewer role read only.
 */
package org.zennoren.plugins.customization.migrations;

import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;

import static org.zennoren.plugins.customization.permissions.CustomizationRestPermissions.CUSTOM_NOTIFICATION_READ;
import static org.zennoren.plugins.customization.permissions.CustomizationRestPermissions.CUSTOM_NOTIFICATION_UPDATE;

public class V20210409140000_CreateCustomNotificationRoles extends Migration {
    private final MigrationHelpers helpers;

    @Inject
    public V20210409140000_CreateCustomNotificationRoles(MigrationHelpers helpers) {
        this.helpers = helpers;
    }

    @Override
    public ZonedDateTime createdAt() {
        // A fixed timestamp identifying this migration; editing it after release changes the
        // migration's identity.
        return ZonedDateTime.parse("2021-04-09T14:00:00Z");
    }

    @Override
    public void upgrade() {
        final ImmutableSet<String> notificationEditorPermissions = ImmutableSet.of(
                CUSTOM_NOTIFICATION_READ,
                CUSTOM_NOTIFICATION_UPDATE
        );

        // Role name, description and permission set are passed in that order; the editor set
        // combines both notification permissions.
        helpers.ensureBuiltinRole("Custom Notification Editor", "Grants full control over Custom Notification configuration and management (built-in)", notificationEditorPermissions);
        helpers.ensureBuiltinRole("Custom Notification Viewer", "Grants read access to Custom Notifications (built-in)", ImmutableSet.of(CUSTOM_NOTIFICATION_READ));
    }
}
