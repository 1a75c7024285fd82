/*
 * Wires the enterprise security plugin into Guice: listeners, license check, resolver overrides,
 * auth service and team sync backends, REST resources, GRN and audit event types, provisioner
 * actions, Jackson subtypes, DB entities and a QuickJump provider. configure() reads
 * configuration.isCloud() twice. Non-cloud installs get the token factory, OAuth and SAML
 * resources, the okta, oidc and saml auth backends, and the okta and saml team sync backends. The
 * helpers addTeamSyncBackend and addAuthServiceProvisionerAction each install an assisted-inject
 * factory and add it to a String-keyed MapBinder, so backends and actions are looked up by type
 * name. For backends, that same name is also the Jackson subtype name of the config class.
 */
package org.zennoren.plugins.security;

import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import java.util.List;

import org.zennoren.plugins.collections.CollectionEntityRegistrationHandler;
import org.zennoren.plugins.collections.membership.EntityMembershipPoliciesRegistrationHandler;
import org.zennoren.plugins.security.authservice.DelegatingAuthTokenFactory;
import org.zennoren.plugins.security.authservice.backend.OidcAuthServiceBackend;
import org.zennoren.plugins.security.authservice.backend.OidcAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.OidcSessionAuthContext;
import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackend;
import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthServiceBackend;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnResponseHandler;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLMessageBuilder;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLSessionAuthContext;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLTeamSyncBackend;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLTeamSyncBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLValidator;
import org.zennoren.plugins.security.authservice.migrations.V20210903085449_FixOktaBaseUrl;
import org.zennoren.plugins.security.authservice.provision.TeamSyncProvisionerAction;
import org.zennoren.plugins.security.authservice.rest.OauthConfigResource;
import org.zennoren.plugins.security.authservice.rest.saml.SAMLConfigResource;
import org.zennoren.plugins.security.authservice.rest.saml.SAMLResource;
import org.zennoren.plugins.security.authz.EnterpriseRolesResource;
import org.zennoren.plugins.security.events.AuthServiceEventListener;
import org.zennoren.plugins.security.events.EntitySharesUpdateEventsListener;
import org.zennoren.plugins.security.events.UserEventsListener;
import org.zennoren.plugins.security.grn.providers.TeamGRNDescriptorProvider;
import org.zennoren.plugins.security.okta.OktaAPIClient;
import org.zennoren.plugins.security.shares.EnterpriseEntityDependencyResolver;
import org.zennoren.plugins.security.shares.EnterpriseGranteeService;
import org.zennoren.plugins.security.teams.TeamAuditEventTypes;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamGRNTypes;
import org.zennoren.plugins.security.teams.TeamRestPermission;
import org.zennoren.plugins.security.teams.TeamsEntityRegistrationHandler;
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
import org.zennoren.plugins.security.teams.sync.ldap.ADGroupMembershipResolver;
import org.zennoren.plugins.security.teams.sync.ldap.EnterpriseUnboundLDAPConnector;
import org.zennoren.plugins.security.teams.sync.ldap.LDAPGroupResolver;
import org.zennoren.plugins.security.teams.sync.migrations.AuthServiceTeamSyncMigrationModule;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncTestsResource;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.security.PermissionAndRoleResolver;
import org.zennoren.security.authservice.ProvisionerAction;
import org.zennoren.security.entities.EntityDependencyResolver;
import org.zennoren.security.shares.GranteeService;
import org.graylog2.Configuration;
import org.graylog2.migrations.V20201103145400_LegacyAuthServiceMigration;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.quickjump.QuickJumpProvider;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;

public class EnterpriseSecurityModule extends PluginModule {
    /**
     * Read only inside configure(), to choose between the cloud and the non-cloud bindings.
     */
    private final Configuration configuration;

    public EnterpriseSecurityModule(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void configure() {
        // Eager singletons are instantiated when the injector is created, not on first lookup, so
        // these listeners exist even if nothing asks for them.
        bind(EntitySharesUpdateEventsListener.class).asEagerSingleton();
        bind(UserEventsListener.class).asEagerSingleton();
        bind(AuthServiceEventListener.class).asEagerSingleton();
        // Lazy singleton: one shared connector, built the first time it is injected.
        bind(EnterpriseUnboundLDAPConnector.class).in(Scopes.SINGLETON);

        // Eager as well, so the teams license check instance is created at injector startup.
        bind(TeamsLicenseCheck.class).asEagerSingleton();

        // Enterprise helper classes
        install(new FactoryModuleBuilder().build(LDAPGroupResolver.Factory.class));
        // Without implement(), each factory method's declared return type is constructed directly,
        // with assisted parameters taken from the call.
        install(new FactoryModuleBuilder().build(ADGroupMembershipResolver.Factory.class));
        install(new FactoryModuleBuilder().build(OktaAPIClient.Factory.class));

        // Registers the permission constants of both classes with the plugin's permission set.
        addPermissions(AdditionalRestPermissions.class);
        addPermissions(TeamRestPermission.class);

        // OptionalBinder.setBinding() takes precedence over any setDefault() binding of the same
        // type, so the enterprise resolver replaces a default one.
        OptionalBinder.newOptionalBinder(binder(), PermissionAndRoleResolver.class)
                .setBinding().to(EnterprisePermissionAndRoleResolver.class);

        OptionalBinder.newOptionalBinder(binder(), GranteeService.class)
                .setBinding().to(EnterpriseGranteeService.class);

        OptionalBinder.newOptionalBinder(binder(), EntityDependencyResolver.class)
                .setBinding().to(EnterpriseEntityDependencyResolver.class);

        // Everything in this block is registered only when not running in cloud mode, so the OAuth
        // and SAML resources and these backends are absent in cloud.
        if(!configuration.isCloud()) {
            OptionalBinder.newOptionalBinder(binder(), ActorAwareAuthenticationTokenFactory.class)
                    .setBinding().to(DelegatingAuthTokenFactory.class);

            // Plain REST resource, unlike SAMLResource below, which goes through
            // addSystemRestResource.
            addRestResource(OauthConfigResource.class);

            // Each string is the key under which the backend factory is found, so it must stay
            // unique among auth service backends.
            addAuthServiceBackend("okta", OktaAuthServiceBackend.class, OktaAuthServiceBackend.Factory.class, OktaAuthServiceBackendConfig.class);
            addAuthServiceBackend("oidc", OidcAuthServiceBackend.class, OidcAuthServiceBackend.Factory.class, OidcAuthServiceBackendConfig.class);

            // Takes the "okta" team sync key on non-cloud; on cloud that key goes to
            // AuthNTeamSyncBackend instead (see authNTypename below).
            addTeamSyncBackend("okta", OktaTeamSyncBackend.class, OktaTeamSyncBackend.Factory.class, OktaTeamSyncBackendConfig.class);

            // This migration is only registered outside cloud, next to the Okta backend whose
            // config it concerns.
            addMigration(V20210903085449_FixOktaBaseUrl.class);

            addAuthServiceBackend("saml", SAMLAuthServiceBackend.class, SAMLAuthServiceBackend.Factory.class, SAMLAuthServiceBackendConfig.class);
            addTeamSyncBackend("saml", SAMLTeamSyncBackend.class, SAMLTeamSyncBackend.Factory.class, SAMLTeamSyncBackendConfig.class);

            addSystemRestResource(SAMLResource.class);
            addRestResource(SAMLConfigResource.class);

            // implement(X, X) binds the factory's return type to the class itself, so the factory
            // builds SAMLConfig directly.
            install(new FactoryModuleBuilder().implement(SAMLConfig.class, SAMLConfig.class)
                    .build(SAMLConfig.Factory.class));
            install(new FactoryModuleBuilder().implement(SAMLMessageBuilder.class, SAMLMessageBuilder.class)
                    .build(SAMLMessageBuilder.Factory.class));
            install(new FactoryModuleBuilder().implement(SAMLAuthnResponseHandler.class, SAMLAuthnResponseHandler.class)
                    .build(SAMLAuthnResponseHandler.Factory.class));
            install(new FactoryModuleBuilder().implement(SAMLValidator.class, SAMLValidator.class)
                    .build(SAMLValidator.Factory.class));
        }

        // These REST resources and the type and event registrations after them apply in both cloud
        // and non-cloud mode.
        addRestResource(TeamsResource.class);
        addRestResource(EnterpriseRolesResource.class);
        addRestResource(TeamSyncResource.class);
        addRestResource(TeamSyncBackendsResource.class);
        addRestResource(TeamSyncTestsResource.class);

        addGRNTypeProvider(TeamGRNTypes.class);

        // Both team GRN types share one descriptor provider.
        addGRNType(TeamGRNTypes.TEAM, TeamGRNDescriptorProvider.class);
        addGRNType(TeamGRNTypes.TEAM_USERS, TeamGRNDescriptorProvider.class);

        addAuditEventTypes(TeamAuditEventTypes.class);
        addAuditEventTypes(TeamSyncAuditEventTypes.class);

        // All five names map to the same TeamSyncProvisionerAction factory, in both modes,
        // including okta, oidc and saml, whose auth backends exist only outside cloud.
        registerAuthServiceProvisionerAction("ldap");
        registerAuthServiceProvisionerAction("active-directory");
        registerAuthServiceProvisionerAction("okta");
        registerAuthServiceProvisionerAction("oidc");
        registerAuthServiceProvisionerAction("saml");
        // LDAP and Active Directory team sync are registered in both modes.
        addTeamSyncBackend("ldap", LDAPTeamSyncBackend.class, LDAPTeamSyncBackend.Factory.class, LDAPTeamSyncBackendConfig.class);
        addTeamSyncBackend("active-directory", ADTeamSyncBackend.class, ADTeamSyncBackend.Factory.class, ADTeamSyncBackendConfig.class);

        // The given names are the Jackson subtype ids for these session auth context classes.
        registerJacksonSubtype(OidcSessionAuthContext.class, "OIDC");
        registerJacksonSubtype(SAMLSessionAuthContext.class, "SAML");

        addEntityRegistrationHandler(EntityMembershipPoliciesRegistrationHandler.class);
        addEntityRegistrationHandler(CollectionEntityRegistrationHandler.class);
        addEntityRegistrationHandler(TeamsEntityRegistrationHandler.class);

        // Picks the key that is free in each mode. Non-cloud: "okta" is already
        // OktaTeamSyncBackend, so AuthN takes "oidc", giving okta, saml, ldap, active-directory
        // and oidc. Cloud: nothing holds "okta", so the keys are ldap, active-directory and okta.
        // MapBinder rejects a duplicate key unless duplicates are permitted, so swapping these
        // names would clash on non-cloud.
        final String authNTypename = configuration.isCloud() ? "okta" : "oidc";
        addTeamSyncBackend(authNTypename, AuthNTeamSyncBackend.class, AuthNTeamSyncBackend.Factory.class, AuthNTeamSyncBackendConfig.class);

        // Multibinder adds to a set that other modules can also contribute to, so this adds one
        // more module to the legacy auth service migration.
        Multibinder<V20201103145400_LegacyAuthServiceMigration.MigrationModule> migrationModuleBinder = Multibinder.newSetBinder(binder(), V20201103145400_LegacyAuthServiceMigration.MigrationModule.class);
        migrationModuleBinder.addBinding().to(AuthServiceTeamSyncMigrationModule.class);

        // Register plugin-level DB entities
        addDbEntities(new Class[]{AssetDto.class, Investigation.class, TeamDTO.class});

        // Register plugin-level QuickJump providers
        addQuickJumpProvider(QuickJumpProvider.create("team", TeamDTO.class, List.of("name", "description")));
    }


    /**
     * Shorthand: every provisioner action name is served by TeamSyncProvisionerAction.
     */
    protected void registerAuthServiceProvisionerAction(String name) {
        addAuthServiceProvisionerAction(name, TeamSyncProvisionerAction.class, TeamSyncProvisionerAction.Factory.class);
    }

    /**
     * Two steps per name: build the assisted-inject factory for handlerClass, then publish that
     * factory in the provisioner action map under name.
     */
    protected void addAuthServiceProvisionerAction(String name, Class<? extends ProvisionerAction> handlerClass,
                                                   Class<? extends ProvisionerAction.Factory<? extends ProvisionerAction>> factoryClass) {
        // implement() makes the factory's ProvisionerAction return type produce handlerClass.
        install(new FactoryModuleBuilder().implement(ProvisionerAction.class, handlerClass).build(factoryClass));
        // The map value is the factory, not an action, so a consumer creates an action per use
        // through it.
        provisionerActionBinder().addBinding(name).to(factoryClass);
    }

    /**
     * Guice merges MapBinders created with the same key and value types into one map, so creating
     * a new one on each call still contributes to a single shared map.
     */
    private MapBinder<String, ProvisionerAction.Factory<? extends ProvisionerAction>> provisionerActionBinder() {
        return MapBinder.newMapBinder(binder(),
                TypeLiteral.get(String.class),
                new TypeLiteral<ProvisionerAction.Factory<? extends ProvisionerAction>>() {});
    }

    /**
     * Same merging as the provisioner map: one String-to-factory map for all team sync backends.
     */
    private MapBinder<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendBinder() {
        return MapBinder.newMapBinder(binder(),
                TypeLiteral.get(String.class),
                new TypeLiteral<TeamSyncBackend.Factory<? extends TeamSyncBackend>>() {});
    }

    /**
     * Registers a team sync backend under name: factory module, map entry and config subtype all
     * use the same name.
     */
    protected void addTeamSyncBackend(String name, Class<? extends TeamSyncBackend> backendClass,
                                               Class<? extends TeamSyncBackend.Factory<? extends TeamSyncBackend>> factoryClass,
                                               Class<? extends TeamSyncBackendConfig> configClass) {
        // The factory's TeamSyncBackend return type is implemented by backendClass.
        install(new FactoryModuleBuilder().implement(TeamSyncBackend.class, backendClass).build(factoryClass));
        teamSyncBackendBinder().addBinding(name).to(factoryClass);
        // Registering the config class under the same name ties a serialized config's type id to
        // the map key of the backend that handles it.
        registerJacksonSubtype(configClass, name);
    }

}
