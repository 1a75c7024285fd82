/*
 * Provides the HTTP transport for the Bitdefender input. Listening, TLS, event loops, throughput
 * counting and trusted-proxy handling all come from AbstractHttpTransport, configured here with
 * the fixed path. The transport's only addition is a per-channel handler that splits each received
 * body into individual events. The nested Factory and Config let the injection framework build it
 * from an input configuration.
 */
package org.zennoren.enterprise.integrations.bitddefender;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;

import jakarta.inject.Named;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Callable;

import org.graylog2.configuration.TLSProtocolsConfiguration;
import org.graylog2.inputs.transports.AbstractHttpTransport;
import org.graylog2.inputs.transports.NettyTransportConfiguration;
import org.graylog2.inputs.transports.netty.EventLoopGroupFactory;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.inputs.util.ThroughputCounter;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.utilities.IpSubnet;

public class BitdefenderTransport extends AbstractHttpTransport {
    /**
     * Handed to the base class as the request path this transport serves.
     */
    private static final String PATH = "/bitdefender";
    public static final String NAME = "bitdefender-transport";

    private final ObjectMapper objectMapper;

    @AssistedInject
    public BitdefenderTransport(
            @Assisted final Configuration configuration,
            EventLoopGroup bossEventLoopGroup,
            EventLoopGroupFactory eventLoopGroupFactory,
            NettyTransportConfiguration nettyTransportConfiguration,
            ThroughputCounter throughputCounter,
            LocalMetricRegistry localRegistry,
            TLSProtocolsConfiguration tlsConfiguration,
            EncryptedValueService encryptedValueService,
            ObjectMapper objectMapper,
            @Named("trusted_proxies") Set<IpSubnet> trustedProxies) {
        // The injected trusted-proxy subnets are passed through unchanged, along with every other
        // infrastructure dependency.
        super(
                configuration,
                bossEventLoopGroup,
                eventLoopGroupFactory,
                nettyTransportConfiguration,
                throughputCounter,
                localRegistry,
                tlsConfiguration,
                encryptedValueService,
                trustedProxies,
                PATH);
        this.objectMapper = objectMapper;
    }

    @Override
    protected LinkedHashMap<String, Callable<? extends ChannelHandler>> getCustomChildChannelHandlers(
            MessageInput input) {

        // The base handlers are copied into a new LinkedHashMap so their order stays intact and
        // the splitter can be appended after them.
        final LinkedHashMap<String, Callable<? extends ChannelHandler>> handlers = new LinkedHashMap<>(
                super.getCustomChildChannelHandlers(input));
        // The lambda makes a new splitter each time it is called, so each child channel gets its
        // own handler. Being inserted last, it sees the body only after the base class's handlers
        // have processed it.
        handlers.put("bitdefender-message-splitter", () -> new BitdefenderMessageSplitter(input, objectMapper));
        return handlers;
    }

    @ConfigClass
    public static class Config extends AbstractHttpTransport.Config {
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<BitdefenderTransport> {
        @Override
        BitdefenderTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }
}
