/*
 * Registers the security app with the plugin system: its REST resource, permission set, a views
 * migration and a view resolver under the resolver's NAME.
 */
package org.zennoren.plugins.securityapp;

import org.zennoren.plugins.securityapp.anomaly.rest.DetectorResource;
import org.zennoren.plugins.securityapp.dashboards.SecurityViewResolver;
import org.zennoren.plugins.securityapp.dashboards.V20220222140000_InitializeSecurityViews;
import org.graylog2.plugin.PluginModule;

public class SecurityAppModule extends PluginModule {
    @Override
    protected void configure() {
        // REST resources
        addRestResource(DetectorResource.class);

        // Makes the permissions and built-in roles defined in SecurityAppPermissions known to the
        // server.
        addPermissions(SecurityAppPermissions.class);
        addMigration(V20220222140000_InitializeSecurityViews.class);
        installViewResolver(SecurityViewResolver.NAME, SecurityViewResolver.class);
    }
}
