/*
 * Registers the license plugin with the server's Guice injector. It supplies three configuration
 * beans, binds the signing-key locator, the JWT parser, the license service and a default license
 * manager, and adds four periodical jobs, REST permissions and a resource, a migration, audit
 * event types and a Jersey dynamic feature.
 */
package org.zennoren.plugins.license;

import com.google.common.collect.ImmutableSet;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.OptionalBinder;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Locator;

import java.security.Key;
import java.util.Set;

import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseService;
import org.zennoren.plugins.license.audit.LicenseAuditEventTypes;
import org.zennoren.plugins.license.drawdown.DrawdownLicenseCheckoutPeriodical;
import org.zennoren.plugins.license.drawdown.DrawdownLicenseConfiguration;
import org.zennoren.plugins.license.drawdown.traffic.DrawdownLicenseTrafficPeriodical;
import org.zennoren.plugins.license.migrations.V19691231000000_BootstrapLicenses;
import org.zennoren.plugins.license.permissions.LicenseRestPermissions;
import org.zennoren.plugins.license.rest.LicenseResource;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

public class LicensePluginModule extends PluginModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Each call builds new bean instances whose annotated fields start at their defaults until
        // configuration values are applied.
        return ImmutableSet.of(
                new LicenseReportConfig(),
                new DrawdownLicenseConfiguration(),
                new BootstrapLicenseConfiguration()
        );
    }

    @Override
    protected void configure() {
        // The anonymous TypeLiteral keeps the generic Locator<Key> type that erasure would
        // otherwise lose, and only injection points qualified with LicenseSigningKey receive it;
        // being eager, it is built when the injector is created, so a failure here stops startup.
        bind(new TypeLiteral<Locator<Key>>() {}).annotatedWith(LicenseSigningKey.class).to(LicenseSigningKeyLocator.class).asEagerSingleton();
        bind(JwtParser.class).toProvider(JwtParserProvider.class);
        bind(LicenseService.class).to(LicenseServiceImpl.class);
        // The optional binder lets another module replace the manager with setBinding; without
        // one, DefaultLicenseManager is used as an eager singleton.
        OptionalBinder.newOptionalBinder(binder(), LicenseManager.class)
                .setDefault()
                .to(DefaultLicenseManager.class)
                .asEagerSingleton();

        addPeriodical(LicenseManagerPeriodical.class);
        addPeriodical(LicenseReportPeriodical.class);
        addPeriodical(DrawdownLicenseCheckoutPeriodical.class);
        addPeriodical(DrawdownLicenseTrafficPeriodical.class);

        addPermissions(LicenseRestPermissions.class);
        addRestResource(LicenseResource.class);

        addMigration(V19691231000000_BootstrapLicenses.class);

        addAuditEventTypes(LicenseAuditEventTypes.class);

        jerseyDynamicFeatureBinder().addBinding().toInstance(CheckLicenseDynamicFeature.class);
    }
}
