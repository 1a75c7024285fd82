/*
 * Guice module that wires the security plugin: listeners and services created at startup,
 * permission sets, enterprise implementations for optional security interfaces, REST resources,
 * audit event types, a GRN type, and string-keyed registries of team-sync backends and
 * auth-service provisioner actions. Okta and OIDC login support is bound only when isCloud() is
 * false. The helpers addTeamSyncBackend and addAuthServiceProvisionerAction each install an
 * assisted-inject factory for an implementation class and add that factory to a map binding under
 * a type name, so other code can look up a factory by that name. A team-sync step is also added to
 * the set of modules used by the legacy auth-service migration.
 */
package org.zennoren.plugins.security;

import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.security.authservice.DelegatingAuthTokenFactory;
import org.zennoren.plugins.security.authservice.backend.OidcAuthServiceBackend;
import org.zennoren.plugins.security.authservice.backend.OidcAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackend;
import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.migrations.V20210903085449_FixOktaBaseUrl;
import org.zennoren.plugins.security.authservice.provision.TeamSyncProvisionerAction;
import org.zennoren.plugins.security.authservice.rest.OauthConfigResource;
import org.zennoren.plugins.security.authservice.rest.OauthSessionResponseFactory;
import org.zennoren.plugins.security.authz.EnterpriseRolesResource;
import org.zennoren.plugins.security.collections.DBCollectionService;
import org.zennoren.plugins.security.events.AuthServiceEventListener;
import org.zennoren.plugins.security.events.EntitySharesUpdateEventsListener;
import org.zennoren.plugins.security.events.UserEventsListener;
import org.zennoren.plugins.security.grn.providers.TeamGRNDescriptorProvider;
import org.zennoren.plugins.security.shares.EnterpriseGranteeService;
import org.zennoren.plugins.security.teams.TeamAuditEventTypes;
import org.zennoren.plugins.security.teams.TeamRestPermission;
import org.zennoren.plugins.security.teams.TeamsResource;
import org.zennoren.plugins.security.teams.sync.AuthNTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.TeamSyncAuditEventTypes;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendsResource;
import org.zennoren.plugins.security.teams.sync.TeamSyncResource;
import org.zennoren.plugins.security.teams.sync.backend.ADTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.ADTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.backend.AuthNTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.LDAPTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.LDAPTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.ldap.EnterpriseUnboundLDAPConnector;
import org.zennoren.plugins.security.teams.sync.ldap.LDAPGroupResolver;
import org.zennoren.plugins.security.teams.sync.migrations.AuthServiceTeamSyncMigrationModule;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncTestsResource;
import org.zennoren.security.PermissionAndRoleResolver;
import org.zennoren.security.authservice.ProvisionerAction;
import org.zennoren.security.shares.GranteeService;
import org.graylog2.migrations.V20201103145400_LegacyAuthServiceMigration;
import org.graylog2.plugin.PluginModule;
import org.graylog2.rest.models.system.sessions.responses.SessionResponseFactory;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;

public class EnterpriseSecurityModule extends PluginModule {
    @Override
    protected void configure() {
        // asEagerSingleton creates these instances when the injector starts rather than on first
        // use, so they exist from startup even if nothing injects them.
        bind(DBCollectionService.class).asEagerSingleton();
        bind(EntitySharesUpdateEventsListener.class).asEagerSingleton();
        bind(UserEventsListener.class).asEagerSingleton();
        bind(AuthServiceEventListener.class).asEagerSingleton();

        // A lazy singleton: one shared instance, created the first time it is injected.
        bind(EnterpriseUnboundLDAPConnector.class).in(Scopes.SINGLETON);

        bind(TeamsLicenseCheck.class).asEagerSingleton();

        // Guice generates the implementation of LDAPGroupResolver.Factory through assisted
        // injection.
        install(new FactoryModuleBuilder().build(LDAPGroupResolver.Factory.class));

        addPermissions(AdditionalRestPermissions.class);
        addPermissions(TeamRestPermission.class);

        // OptionalBinder.setBinding takes precedence over any default declared with setDefault for
        // the same interface, so the enterprise implementation is the one injected.
        OptionalBinder.newOptionalBinder(binder(), PermissionAndRoleResolver.class).setBinding()
                .to(EnterprisePermissionAndRoleResolver.class);
        OptionalBinder.newOptionalBinder(binder(), GranteeService.class).setBinding()
                .to(EnterpriseGranteeService.class);

        // Okta and OIDC authentication backends are only registered outside of cloud environments
        if (!isCloud()) {
            // The token factory and session response factory are replaced only in this branch; in
            // cloud environments whatever default exists stays in effect.
            OptionalBinder.newOptionalBinder(binder(), ActorAwareAuthenticationTokenFactory.class).setBinding()
                    .to(DelegatingAuthTokenFactory.class);
            OptionalBinder.newOptionalBinder(binder(), SessionResponseFactory.class).setBinding()
                    .to(OauthSessionResponseFactory.class);
            addRestResource(OauthConfigResource.class);

            // Each call binds a factory under a name in the auth-service backend registry, and the
            // matching config class is registered under the same name.
            addAuthServiceBackend("okta", OktaAuthServiceBackend.class, OktaAuthServiceBackend.Factory.class, OktaAuthServiceBackendConfig.class);
            addAuthServiceBackend("oidc", OidcAuthServiceBackend.class, OidcAuthServiceBackend.Factory.class, OidcAuthServiceBackendConfig.class);
            addTeamSyncBackend("okta", OktaTeamSyncBackend.class, OktaTeamSyncBackend.Factory.class, OktaTeamSyncBackendConfig.class);
            addMigration(V20210903085449_FixOktaBaseUrl.class);
        }

        addRestResource(TeamsResource.class);
        addRestResource(EnterpriseRolesResource.class);
        addRestResource(TeamSyncResource.class);
        addRestResource(TeamSyncBackendsResource.class);
        addRestResource(TeamSyncTestsResource.class);

        addGRNType(GRNTypes.TEAM, TeamGRNDescriptorProvider.class);

        addAuditEventTypes(TeamAuditEventTypes.class);
        addAuditEventTypes(TeamSyncAuditEventTypes.class);

        // One provisioner action class and factory serve both directory types and are looked up
        // under either name.
        addAuthServiceProvisionerAction("ldap", TeamSyncProvisionerAction.class, TeamSyncProvisionerAction.Factory.class);
        addAuthServiceProvisionerAction("active-directory", TeamSyncProvisionerAction.class, TeamSyncProvisionerAction.Factory.class);

        // LDAP and Active Directory team sync are registered in every environment, cloud or not.
        addTeamSyncBackend("ldap", LDAPTeamSyncBackend.class, LDAPTeamSyncBackend.Factory.class, LDAPTeamSyncBackendConfig.class);
        addTeamSyncBackend("active-directory", ADTeamSyncBackend.class, ADTeamSyncBackend.Factory.class, ADTeamSyncBackendConfig.class);

        // Map keys must be unique per registry. Example: outside the cloud, "okta" was bound
        // above, so the AuthN backend takes "oidc". In the cloud, that branch is skipped, so
        // "okta" is free and bound here. Either way, each team-sync key is bound once.
        final String authNTypename = isCloud() ? "okta" : "oidc";
        addTeamSyncBackend(authNTypename, AuthNTeamSyncBackend.class, AuthNTeamSyncBackend.Factory.class, AuthNTeamSyncBackendConfig.class);
        addAuthServiceProvisionerAction(authNTypename, TeamSyncProvisionerAction.class, TeamSyncProvisionerAction.Factory.class);

        // A Multibinder set can receive entries from several modules. This adds the team-sync step
        // to the modules the legacy auth-service migration receives.
        final Multibinder<V20201103145400_LegacyAuthServiceMigration.MigrationModule> migrationModuleBinder = Multibinder
                .newSetBinder(binder(), V20201103145400_LegacyAuthServiceMigration.MigrationModule.class);

        migrationModuleBinder.addBinding().to(AuthServiceTeamSyncMigrationModule.class);
    }

    /**
     * Builds a factory whose methods returning ProvisionerAction create handlerClass, then
     * registers that factory under name in the provisioner-action map.
     */
    protected void addAuthServiceProvisionerAction(String name, Class<? extends ProvisionerAction> handlerClass, Class<? extends ProvisionerAction.Factory<? extends ProvisionerAction>> factoryClass) {
        install(new FactoryModuleBuilder()
                .implement(ProvisionerAction.class, handlerClass)
                .build(factoryClass));
        provisionerActionBinder().addBinding(name).to(factoryClass);
    }

    /**
     * Repeated newMapBinder calls with the same key and value types contribute to one shared map,
     * so every helper call adds to the same registry. The anonymous TypeLiteral keeps the wildcard
     * generic value type, which a plain class literal would lose.
     */
    private MapBinder<String, ProvisionerAction.Factory<? extends ProvisionerAction>> provisionerActionBinder() {
        return MapBinder.newMapBinder(binder(),
                TypeLiteral.get(String.class),
                new TypeLiteral<>() {
                });
    }

    private MapBinder<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendBinder() {
        return MapBinder.newMapBinder(binder(),
                TypeLiteral.get(String.class),
                new TypeLiteral<>() {
                });
    }

    /**
     * Same pattern as the provisioner helper, plus registerJacksonSubtype, which pairs configClass
     * with the same name so the backend key and its config's type name always match.
     */
    protected void addTeamSyncBackend(String name, Class<? extends TeamSyncBackend> backendClass, Class<? extends TeamSyncBackend.Factory<? extends TeamSyncBackend>> factoryClass, Class<? extends TeamSyncBackendConfig> configClass) {
        install(new FactoryModuleBuilder()
                .implement(TeamSyncBackend.class, backendClass)
                .build(factoryClass));
        teamSyncBackendBinder().addBinding(name).to(factoryClass);

        registerJacksonSubtype(configClass, name);
    }

}
