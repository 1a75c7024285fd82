/*
 * Registers the forwarder feature with the host: the REST resources for input profiles and their
 * inputs, the forwarder message input, its permissions, a migration, and the bindings these pieces
 * inject. One ForwarderServiceConfiguration object serves both as the config bean the host loads
 * settings into and as the injected instance, so every consumer reads the loaded values. The
 * forwarder services start with the server only when the module is built with autostart on.
 */
package org.zennoren.plugins.forwarder;

import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import de.huxhorn.sulky.ulid.ULID;
import jakarta.inject.Provider;

import java.util.Set;

import org.zennoren.plugins.forwarder.grpc.handlers.ForwardingRequestHandler;
import org.zennoren.plugins.forwarder.input.ForwarderServiceInput;
import org.zennoren.plugins.forwarder.input.ForwarderServiceTransport;
import org.zennoren.plugins.forwarder.migrations.V20200918000000_AddForwarderUser;
import org.zennoren.plugins.forwarder.permissions.ForwarderPermissions;
import org.zennoren.plugins.forwarder.rest.resources.ForwarderInputProfilesResource;
import org.zennoren.plugins.forwarder.rest.resources.ForwarderInputResource;
import org.graylog2.Configuration;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

/**
 * The server side of the forwarder: input profiles and their inputs over REST, and the gRPC
 * services that forwarders connect to. With autostart the server runs those services itself.
 */
public class ForwarderModule extends PluginModule {
    private final Configuration configuration;
    private final boolean forwarderServiceAutostart;
    /**
     * getConfigBeans and configure both hand out this one object; giving either a new instance
     * would leave injected code reading field defaults instead of the loaded settings.
     */
    private final ForwarderServiceConfiguration forwarderServiceConfiguration = new ForwarderServiceConfiguration();

    public ForwarderModule(Configuration configuration, boolean forwarderServiceAutostart) {
        this.configuration = configuration;
        this.forwarderServiceAutostart = forwarderServiceAutostart;
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of(forwarderServiceConfiguration);
    }

    @Override
    protected void configure() {
        // the same instance the host fills from its settings
        bind(ForwarderServiceConfiguration.class).toInstance(forwarderServiceConfiguration);
        // One ULID generator is shared by everything that injects it.
        bind(ULID.class).toInstance(new ULID());
        // Lets code obtain ForwardingRequestHandler instances through its Factory interface, with
        // the factory's call arguments combined with injected dependencies.
        install(new FactoryModuleBuilder().build(ForwardingRequestHandler.Factory.class));

        addRestResource(ForwarderInputProfilesResource.class);
        addRestResource(ForwarderInputResource.class);
        addMessageInput(ForwarderServiceInput.class);
        addPermissions(ForwarderPermissions.class);
        addMigration(V20200918000000_AddForwarderUser.class);

        // Without the flag, nothing in this module starts the forwarder services.
        if (forwarderServiceAutostart) {
            addInitializer(AutostartForwarderService.class);
        }
    }

    /** The forwarder input's transport takes its settings from the server, so each one is made the same way. */
    @Provides
    ForwarderServiceTransport.Factory forwarderServiceTransportFactory(Provider<ForwarderServiceTransport> transports) {
        return new ForwarderServiceTransport.Factory() {
            @Override
            public ForwarderServiceTransport create(org.graylog2.plugin.configuration.Configuration configuration) {
                // The configuration argument is ignored: every transport comes from the injector,
                // so its settings are whatever the injector supplies.
                return transports.get();
            }

            @Override
            public ForwarderServiceTransport.Config getConfig() {
                // A new Config object on each call.
                return new ForwarderServiceTransport.Config();
            }
        };
    }
}
