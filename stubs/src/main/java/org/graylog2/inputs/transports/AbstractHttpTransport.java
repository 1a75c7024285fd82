// Stand-in for the host server's HTTP input transport: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs.transports;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.graylog2.configuration.TLSProtocolsConfiguration;
import org.graylog2.inputs.transports.netty.EventLoopGroupFactory;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.inputs.util.ThroughputCounter;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.utilities.IpSubnet;

/**
 * Receives HTTP POSTs on the configured address and port: the body of each POST to the path is
 * passed down the channel pipeline (after the handlers of getCustomChildChannelHandlers) and
 * answered with 202; other requests get 404.
 */
public abstract class AbstractHttpTransport implements Transport {
    public static final String CK_BIND_ADDRESS = "bind_address";
    public static final String CK_PORT = "port";
    /**
     * The body limit is fixed at 64 MiB in this stub, whereas the server's transport takes the
     * maximum HTTP chunk size from the input's configuration.
     */
    private static final int MAX_BODY = 64 * 1024 * 1024;

    protected final Configuration configuration;
    private final EventLoopGroup bossEventLoopGroup;
    private final EventLoopGroupFactory eventLoopGroupFactory;
    private final NettyTransportConfiguration nettyTransportConfiguration;
    private final ThroughputCounter throughputCounter;
    private final String path;
    private EventLoopGroup workerGroup;
    private Channel channel;

    protected AbstractHttpTransport(Configuration configuration, EventLoopGroup bossEventLoopGroup,
                                    EventLoopGroupFactory eventLoopGroupFactory, NettyTransportConfiguration nettyTransportConfiguration,
                                    ThroughputCounter throughputCounter, LocalMetricRegistry localRegistry,
                                    TLSProtocolsConfiguration tlsConfiguration, EncryptedValueService encryptedValueService,
                                    Set<IpSubnet> trustedProxies, String path) {
        // This stub ignores the metric registry, TLS configuration, encrypted value service and
        // trusted proxies it is given, so it serves plain HTTP only, unlike the server's
        // transport, which can listen with TLS.
        this.configuration = configuration;
        this.bossEventLoopGroup = bossEventLoopGroup;
        this.eventLoopGroupFactory = eventLoopGroupFactory;
        this.nettyTransportConfiguration = nettyTransportConfiguration;
        this.throughputCounter = throughputCounter;
        this.path = path;
    }

    /** The handlers of each connection, in order; subclasses add theirs after these. */
    protected LinkedHashMap<String, Callable<? extends ChannelHandler>> getCustomChildChannelHandlers(MessageInput input) {
        final LinkedHashMap<String, Callable<? extends ChannelHandler>> handlers = new LinkedHashMap<>();
        handlers.put("http-codec", HttpServerCodec::new);
        handlers.put("http-aggregator", () -> new HttpObjectAggregator(MAX_BODY));
        handlers.put("http-handler", () -> new HttpHandler(path, throughputCounter));
        return handlers;
    }

    @Override
    public void launch(MessageInput input) throws MisfireException {
        final LinkedHashMap<String, Callable<? extends ChannelHandler>> handlers = getCustomChildChannelHandlers(input);
        workerGroup = eventLoopGroupFactory.create(nettyTransportConfiguration.getNumThreads(), "http-transport-worker");
        try {
            channel = new ServerBootstrap()
                    .group(bossEventLoopGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            for (Map.Entry<String, Callable<? extends ChannelHandler>> handler : handlers.entrySet()) {
                                ch.pipeline().addLast(handler.getKey(), handler.getValue().call());
                            }
                        }
                    })
                    .bind(new InetSocketAddress(configuration.getString(CK_BIND_ADDRESS, "0.0.0.0"), configuration.getInt(CK_PORT, 0)))
                    .sync().channel();
        } catch (Exception e) {
            workerGroup.shutdownGracefully();
            throw new MisfireException("Could not bind the HTTP transport: " + e.getMessage(), e);
        }
    }

    /** The address the transport listens on, once launched. */
    public InetSocketAddress getLocalAddress() {
        return channel == null ? null : (InetSocketAddress) channel.localAddress();
    }

    @Override
    public void stop() {
        if (channel != null) {
            channel.close().syncUninterruptibly();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }

    static final class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        private final String path;
        private final ThroughputCounter throughputCounter;

        HttpHandler(String path, ThroughputCounter throughputCounter) {
            this.path = path;
            this.throughputCounter = throughputCounter;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            final boolean accepted = request.method().equals(HttpMethod.POST)
                    && new QueryStringDecoder(request.uri()).path().equals(path);
            if (accepted) {
                throughputCounter.add(request.content().readableBytes());
                ctx.fireChannelRead(request.content().retain());
            }
            final DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    accepted ? HttpResponseStatus.ACCEPTED : HttpResponseStatus.NOT_FOUND, Unpooled.EMPTY_BUFFER);
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // This stub asks only for bind address and port, while the server's transport
            // configuration also offers TLS and HTTP settings.
            final ConfigurationRequest request = new ConfigurationRequest();
            request.addField(new TextField(CK_BIND_ADDRESS, "Bind address", "0.0.0.0", "Address to listen on."));
            request.addField(new NumberField(CK_PORT, "Port", 12201, "Port to listen on.", ConfigurationField.Optional.NOT_OPTIONAL));
            return request;
        }
    }
}
