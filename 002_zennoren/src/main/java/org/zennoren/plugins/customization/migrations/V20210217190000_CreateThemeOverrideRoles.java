/*
 * Migration that sets up two built-in roles for theme overrides through MigrationHelpers: an
 * editor with read and update rights and a viewer with read rights only.
 */
package org.zennoren.plugins.customization.migrations;

import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;

import static org.zennoren.plugins.customization.permissions.CustomizationRestPermissions.THEME_OVERRIDES_READ;
import static org.zennoren.plugins.customization.permissions.CustomizationRestPermissions.THEME_OVERRIDES_UPDATE;

public class V20210217190000_CreateThemeOverrideRoles extends Migration {
    private final MigrationHelpers helpers;

    @Inject
    public V20210217190000_CreateThemeOverrideRoles(MigrationHelpers helpers) {
        this.helpers = helpers;
    }

    @Override
    public ZonedDateTime createdAt() {
        // A fixed timestamp identifying this migration; it must not change once deployed.
        return ZonedDateTime.parse("2021-02-17T19:00:00Z");
    }

    @Override
    public void upgrade() {
        final ImmutableSet<String> themeOverrideEditorPermissions = ImmutableSet.of(
                THEME_OVERRIDES_READ,
                THEME_OVERRIDES_UPDATE
        );

        // The editor set holds both theme permissions; the viewer call passes a one-element set
        // with read only, so viewers cannot update.
        helpers.ensureBuiltinRole("Theme Override Editor", "Grants full control over Theme Overrides configuration and management (built-in)", themeOverrideEditorPermissions);
        helpers.ensureBuiltinRole("Theme Override Viewer", "Grants read access to Theme Overrides (built-in)", ImmutableSet.of(THEME_OVERRIDES_READ));
    }
}
