/*
 * Declares the customization plugin's permission strings and exposes them to the host as two sets.
 * One set holds all eight permissions with descriptions; the other holds the four read permissions
 * that readers get by default. The theme and notification constants are also used by the role
 * migrations.
 */
package org.zennoren.plugins.customization.permissions;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class CustomizationRestPermissions implements PluginPermissions {
    /**
     * Only the theme and notification constants use this prefix; the email-defaults and
     * welcome-page strings have none, for example email_notification_defaults:read.
     */
    private static final String NAMESPACE = "customization:";

    public static final String THEME_OVERRIDES_READ = NAMESPACE + "theme:read";
    public static final String THEME_OVERRIDES_UPDATE = NAMESPACE + "theme:update";

    public static final String CUSTOM_NOTIFICATION_READ = NAMESPACE + "notification:read";
    public static final String CUSTOM_NOTIFICATION_UPDATE = NAMESPACE + "notification:update";

    public static final String EMAIL_NOTIFICATION_DEFAULTS_READ = "email_notification_defaults:read";
    public static final String EMAIL_NOTIFICATION_DEFAULTS_UPDATE = "email_notification_defaults:update";

    public static final String WELCOME_PAGE_FEEDS_READ = "welcome_page_feeds:read";
    public static final String WELCOME_PAGE_FEEDS_EDIT = "welcome_page_feeds:edit";

    /**
     * Built once per instance and returned as-is; a new permission must be added here to be known
     * to the host.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(THEME_OVERRIDES_READ, "Read theme overrides"),
            Permission.create(THEME_OVERRIDES_UPDATE, "Update theme overrides"),
            Permission.create(CUSTOM_NOTIFICATION_READ, "Read custom notifications"),
            Permission.create(CUSTOM_NOTIFICATION_UPDATE, "Update custom notifications"),
            Permission.create(EMAIL_NOTIFICATION_DEFAULTS_READ, "Read email notification defaults"),
            Permission.create(EMAIL_NOTIFICATION_DEFAULTS_UPDATE, "Update email notification defaults"),
            Permission.create(WELCOME_PAGE_FEEDS_READ, "Read Welcome page feeds customization"),
            Permission.create(WELCOME_PAGE_FEEDS_EDIT, "Edit Welcome page feeds customization")
    );

    @Override
    public Set<Permission> permissions() {
        return this.permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // A new set is built on each call; the descriptions repeat those in the full set, and no
        // update or edit permission is included.
        return ImmutableSet.of(
                Permission.create(THEME_OVERRIDES_READ, "Read theme overrides"),
                Permission.create(CUSTOM_NOTIFICATION_READ, "Read custom notifications"),
                Permission.create(EMAIL_NOTIFICATION_DEFAULTS_READ, "Read email notification defaults"),
                Permission.create(WELCOME_PAGE_FEEDS_READ, "Read Welcome page feeds customization")
        );
    }
}
