package org.zennoren.plugins.forwarder;

import com.google.inject.assistedinject.FactoryModuleBuilder;
import de.huxhorn.sulky.ulid.ULID;

import java.util.Set;

import org.zennoren.plugins.forwarder.grpc.handlers.ForwardingRequestHandler;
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
        bind(ULID.class).toInstance(new ULID());
        install(new FactoryModuleBuilder().build(ForwardingRequestHandler.Factory.class));

        addRestResource(ForwarderInputProfilesResource.class);
        addRestResource(ForwarderInputResource.class);

        if (forwarderServiceAutostart) {
            addInitializer(AutostartForwarderService.class);
        }
    }
}
