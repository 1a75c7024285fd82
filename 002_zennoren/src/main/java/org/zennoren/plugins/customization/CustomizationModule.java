/*
 * Wires the customization plugin into the host through PluginModule registration calls made in
 * configure. It registers the audit event type catalogue, the REST permission catalogue, two UI
 * settings providers keyed by string, four REST resources and three migrations. It declares no
 * configuration beans.
 */
package org.zennoren.plugins.customization;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.customization.audit.CustomizationAuditEventTypes;
import org.zennoren.plugins.customization.migrations.V20210217190000_CreateThemeOverrideRoles;
import org.zennoren.plugins.customization.migrations.V20210409140000_CreateCustomNotificationRoles;
import org.zennoren.plugins.customization.migrations.V20230905130900_MigrateThemeNamesInCustomizations;
import org.zennoren.plugins.customization.permissions.CustomizationRestPermissions;
import org.zennoren.plugins.customization.providers.CustomNotificationDataProvider;
import org.zennoren.plugins.customization.providers.ThemeDataProvider;
import org.zennoren.plugins.customization.resources.CustomNotificationResource;
import org.zennoren.plugins.customization.resources.EmailNotificationDefaultsResource;
import org.zennoren.plugins.customization.resources.ThemeResource;
import org.zennoren.plugins.customization.welcome.WelcomePageResource;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

/**
 * Extend the PluginModule abstract class here to add you plugin to the system.
 */
public class CustomizationModule extends PluginModule {
    /**
     * Returns all configuration beans required by this plugin.
     */
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // An empty set tells the host that this plugin needs no configuration beans to be bound or
        // validated.
        return Collections.emptySet();
    }

    /**
     * Registration only records classes with the host; the theme provider and resource are grouped
     * with the role and theme-name migrations, and the notification provider and resource follow.
     */
    @Override
    protected void configure() {
        addAuditEventTypes(CustomizationAuditEventTypes.class);

        addPermissions(CustomizationRestPermissions.class);
        // The key string identifies the theme settings data handed to the UI, so changing it
        // changes the key clients look up.
        addPluginUISettingsProvider("org.zennoren.plugins.customization.theme", ThemeDataProvider.class);
        addRestResource(ThemeResource.class);
        addRestResource(WelcomePageResource.class);
        // Each migration class carries its own createdAt timestamp, which is separate from the
        // order of these calls.
        addMigration(V20210217190000_CreateThemeOverrideRoles.class);
        addMigration(V20210409140000_CreateCustomNotificationRoles.class);
        addMigration(V20230905130900_MigrateThemeNamesInCustomizations.class);

        // Custom Notifications
        addPluginUISettingsProvider("org.zennoren.plugins.customization.notifications", CustomNotificationDataProvider.class);
        addRestResource(CustomNotificationResource.class);
        // Email Notification global defaults
        addRestResource(EmailNotificationDefaultsResource.class);
    }
}
