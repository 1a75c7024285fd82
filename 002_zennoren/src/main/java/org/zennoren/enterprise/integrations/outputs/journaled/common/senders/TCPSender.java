package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.util.concurrent.DefaultThreadFactory;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEventAcknowledger;
import org.zennoren.enterprise.integrations.outputs.journaled.common.util.OutputFailureHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.util.TCPSenderThread;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.DropdownField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends messages over TCP to designated destinations.
 */
@Named("sender")
public class TCPSender extends AbstractOutputSender {

    private static final Logger LOG = LoggerFactory.getLogger(TCPSender.class);

    @VisibleForTesting
    static final String CK_PORT = "tcp_output_port";
    @VisibleForTesting
    static final String CK_SERVER = "tcp_output_server";
    @VisibleForTesting
    static final String CK_FRAME_METHOD = "tcp_output_frame_method";
    @VisibleForTesting
    static final String DELIMIT_OCTET_COUNTING = "OCTET_COUNTING";
    @VisibleForTesting
    static final String DELIMIT_NEWLINE = "NEWLINE";
    @VisibleForTesting
    static final String DELIMIT_NULL_CHAR = "NULL_CHARACTER";
    @VisibleForTesting
    static final String CK_TLS_ENABLED = "tls_enabled";
    @VisibleForTesting
    static final String CK_MTLS_ENABLED = "mtls_enabled";
    @VisibleForTesting
    static final String CK_TLS_VERIFICATION_ENABLED = "tls_verification_enabled";
    @VisibleForTesting
    static final String CK_TLS_TRUST_CERT_CHAIN_FILE = "tls_trust_cert_chain_file";
    @VisibleForTesting
    static final String CK_MTLS_CLIENT_CERT = "mtls_client_cert";
    @VisibleForTesting
    static final String CK_MTLS_CLIENT_KEY = "mtls_client_key";
    @VisibleForTesting
    static final String CK_MTLS_SERVER_CERT = "mtls_server_cert";

    private static final int MAX_CONNECT_ATTEMPTS = 5;
    private static final int CONNECT_RETRY_INTERVAL_SECONDS = 5;

    private final String address;
    private final int port;
    private final String frameDelimiter;
    private final OutputFailureHandler failureHandler;
    private final boolean tlsEnabled;
    private final boolean tlsVerificationEnabled;
    private final String tlsTrustCertChainFile;
    private final boolean mtlsEnabled;
    private final String mtlsClientCertificate;
    private final String mtlsClientKey;
    private final String mtlsServerCertificate;
    protected final SynchronousQueue<MessageEnvelope> queue;
    private final EventLoopGroup workerGroup;
    private final AtomicReference<TCPSenderThread> senderThreadReference;

    private final AtomicReference<Channel> activeChannel = new AtomicReference<>();
    private int connectionAttempts = 0;
    private boolean isConnected = false;


    @Inject
    public TCPSender(@Assisted Configuration configuration,
                     @Assisted Output output,
                     OutputFailureHandler failureHandler) throws Exception {

        super(configuration, output);

        this.failureHandler = failureHandler;

        address = configuration.getString(CK_SERVER, "127.0.0.1");
        port = configuration.getInt(CK_PORT, 514);
        frameDelimiter = configuration.getString(CK_FRAME_METHOD, DELIMIT_NULL_CHAR);
        tlsEnabled = configuration.getBoolean(CK_TLS_ENABLED, false);
        tlsVerificationEnabled = configuration.getBoolean(CK_TLS_VERIFICATION_ENABLED, false);
        tlsTrustCertChainFile = configuration.getString(CK_TLS_TRUST_CERT_CHAIN_FILE, "");
        mtlsEnabled = configuration.getBoolean(CK_MTLS_ENABLED, false);
        mtlsClientCertificate = configuration.getString(CK_MTLS_CLIENT_CERT, "");
        mtlsClientKey = configuration.getString(CK_MTLS_CLIENT_KEY, "");
        mtlsServerCertificate = configuration.getString(CK_MTLS_SERVER_CERT, "");

        SenderConfiguration senderConfiguration = SenderConfiguration.fromConfiguration(configuration);
        queue = new SynchronousQueue<>(true);
        workerGroup = new NioEventLoopGroup(senderConfiguration.getSendBufferSenders(),
                new DefaultThreadFactory(this.getClass(), true));

        senderThreadReference = new AtomicReference<>();
    }

    @VisibleForTesting
    protected TCPSender(Configuration configuration,
                        Output output,
                        OutputFailureHandler failureHandler,
                        SynchronousQueue<MessageEnvelope> queue,
                        EventLoopGroup workerGroup,
                        AtomicReference<TCPSenderThread> senderThreadReference) {
        super(configuration, output);

        this.failureHandler = failureHandler;

        address = configuration.getString(CK_SERVER, "127.0.0.1");
        port = configuration.getInt(CK_PORT, 514);
        frameDelimiter = configuration.getString(CK_FRAME_METHOD, DELIMIT_NULL_CHAR);
        tlsEnabled = configuration.getBoolean(CK_TLS_ENABLED, false);
        tlsVerificationEnabled = configuration.getBoolean(CK_TLS_VERIFICATION_ENABLED, false);
        tlsTrustCertChainFile = configuration.getString(CK_TLS_TRUST_CERT_CHAIN_FILE, "");
        mtlsEnabled = configuration.getBoolean(CK_MTLS_ENABLED, false);
        mtlsClientCertificate = configuration.getString(CK_MTLS_CLIENT_CERT, "");
        mtlsClientKey = configuration.getString(CK_MTLS_CLIENT_KEY, "");
        mtlsServerCertificate = configuration.getString(CK_MTLS_SERVER_CERT, "");

        this.queue = queue;
        this.workerGroup = workerGroup;

        this.senderThreadReference = senderThreadReference;
    }

    @Override
    public synchronized void onStart() {
        super.onStart();
        TCPSenderThread senderThread = senderThreadReference.get();
        if (senderThread == null) {
            createConnection(workerGroup);
        }
    }

    @Override
    public void doSend(GraylogMessageEvent event, SenderEventAcknowledger acknowledger) throws InterruptedException {
        String message = Strings.nullToEmpty(event.getOutputString());
        StringBuffer messageBuf = new StringBuffer();

        LOG.trace("Sending message [{}] to [{}:{}]", message, address, port);

        switch (frameDelimiter) {
            case DELIMIT_OCTET_COUNTING:
                int msgByteLength = message.getBytes(StandardCharsets.UTF_8).length;
                messageBuf.append(msgByteLength).append(" ").append(message);
                break;
            case DELIMIT_NEWLINE:
                messageBuf.append(message.replace("\n", "\\n")).append("\n");
                break;
            case DELIMIT_NULL_CHAR:
                messageBuf.append(message.replace("\u0000", "\\0")).append("\u0000");
                break;
            default:
                LOG.error("Invalid Sender configuration");
                break;
        }

        queue.put(new MessageEnvelope(messageBuf.toString(), acknowledger));
    }

    @Override
    public void doShutdown() {
        TCPSenderThread thread = senderThreadReference.get();
        if (thread != null) {
            thread.stop();
        }
        final Channel channel = activeChannel.getAndSet(null);
        if(channel != null && channel.isOpen()) {
            channel.close();
        }
        workerGroup.shutdownGracefully();
    }

    public static class Config extends AbstractOutputSender.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            ConfigurationRequest cr = super.getRequestedConfiguration();
            cr.addField(new TextField(
                            CK_SERVER,
                            "Destination Hostname/IP",
                            "127.0.0.1",
                            "Hostname/IP address to forward data to",
                            ConfigurationField.Optional.NOT_OPTIONAL)
            );
            cr.addField(new NumberField(
                            CK_PORT,
                            "Destination Port",
                            514,
                            "Port to forward data to",
                            ConfigurationField.Optional.NOT_OPTIONAL,
                            NumberField.Attribute.IS_PORT_NUMBER
                    )
            );
            final Map<String, String> delimiterMethods = Maps.newHashMap();
            delimiterMethods.put(DELIMIT_OCTET_COUNTING, "Octet Counting (byte count prepended to message)");
            delimiterMethods.put(DELIMIT_NULL_CHAR, "Null Character");
            delimiterMethods.put(DELIMIT_NEWLINE, "Newline Character");
            cr.addField(
                    new DropdownField(
                            CK_FRAME_METHOD,
                            "Frame Delimiting Method",
                            DELIMIT_NULL_CHAR,
                            delimiterMethods,
                            "Determines how the individual messages in the TCP session will be delimited",
                            ConfigurationField.Optional.NOT_OPTIONAL
                    )
            );
            cr.addField(
                    new BooleanField(
                            CK_TLS_ENABLED,
                            "Enable TLS",
                            false,
                            "Use TCP+TLS for connection")
            );
            cr.addField(
                    new BooleanField(
                            CK_MTLS_ENABLED,
                            "Enable Mutual TLS",
                            false,
                            "Use TCP+mTLS for connection")
            );
            cr.addField(
                    new BooleanField(
                            CK_TLS_VERIFICATION_ENABLED,
                            "TLS verification",
                            false,
                            "Whether to verify peers when using TLS")
            );
            cr.addField(
                    new TextField(
                            CK_TLS_TRUST_CERT_CHAIN_FILE,
                            "TLS Trust Certificate Chain File",
                            "",
                            "Local file which contains the trust certificate chain",
                            ConfigurationField.Optional.OPTIONAL)
            );
            cr.addField(
                    new TextField(
                            CK_MTLS_CLIENT_CERT,
                            "Client Certificate File",
                            "",
                            "Local file with client's X509 public key (required for mTLS)",
                            ConfigurationField.Optional.OPTIONAL)
            );
            cr.addField(
                    new TextField(
                            CK_MTLS_CLIENT_KEY,
                            "Client Private Key File",
                            "",
                            "Local file with client's unencrypted X509 private key (required for mTLS)",
                            ConfigurationField.Optional.OPTIONAL)
            );
            cr.addField(
                    new TextField(
                            CK_MTLS_SERVER_CERT,
                            "Server CA Certificate",
                            "",
                            "Issuing CA or public key of server used in mTLS connection",
                            ConfigurationField.Optional.OPTIONAL,
                                    TextField.Attribute.TEXTAREA,
                                    TextField.Attribute.IS_SENSITIVE)
                    );
            return cr;
        }
    }

    protected void createConnection(EventLoopGroup workerGroup) {
        if (mtlsEnabled && (Strings.isNullOrEmpty(mtlsClientCertificate) || Strings.isNullOrEmpty(mtlsClientKey))) {
            throw new IllegalArgumentException("Unable to create mTLS connection without client key and certificate files - aborting connection.");
        }
        Channel oldChannel = activeChannel.getAndSet(null);
        if (oldChannel != null && oldChannel.isOpen()) {
            LOG.debug("Closing previous channel before reconnecting");

            oldChannel.close();
        }
        TCPSenderThread oldSenderThread = senderThreadReference.get();
        if (oldSenderThread != null) {
            oldSenderThread.stop();
        }

        Bootstrap bootstrap = new Bootstrap();
        final TCPSenderThread senderThread = new TCPSenderThread(queue, 20);
        senderThreadReference.set(senderThread);
        bootstrap.group(workerGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 500)
                .option(ChannelOption.TCP_NODELAY, false)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .remoteAddress(new InetSocketAddress(address, port))
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        if (mtlsEnabled) {
                            LOG.debug("mTLS enabled.");
                            ch.pipeline().addLast(buildMtlsSslContext().newHandler(ch.alloc()));
                        } else if (tlsEnabled) {
                            LOG.debug("TLS enabled.");
                            ch.pipeline().addLast(buildTlsSslContext().newHandler(ch.alloc(), address, port));
                        }
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<ByteBuf>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf) throws Exception {
                                // NO-OP
                            }

                            @Override
                            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                                isConnected = true;
                                connectionAttempts = 0;
                                activeChannel.set(ctx.channel());
                                senderThread.start(ctx.channel());
                            }

                            @Override
                            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                                LOG.info("Channel disconnected!");
                                senderThread.stop();
                                isConnected = false;
                                activeChannel.compareAndSet(ctx.channel(), null);

                                scheduleReconnect(ctx.channel().eventLoop());
                            }

                            @Override
                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                                LOG.error("Exception caught in TCP Output [{}/{}]", output.getTitle(), output.getId(), cause);
                            }

                            @Override
                            public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
                                if (ctx.channel().isWritable()) {
                                    LOG.info("Channel has become writable again, resuming sender");
                                    senderThread.resume();
                                } else {
                                    LOG.warn("Channel has become unwritable, pausing sender to apply backpressure");
                                    senderThread.pause();
                                }
                            }
                        });

                        ch.pipeline().addLast(new MessageToMessageEncoder<String>() {
                            @Override
                            protected void encode(ChannelHandlerContext ctx, String message, List<Object> out) {
                                byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                                ByteBuf byteBuf = Unpooled.wrappedBuffer(bytes);
                                out.add(byteBuf);
                            }
                        });
                    }
                });

        bootstrap.connect().addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                LOG.debug("Connected!");
            } else {
                LOG.warn("Connection failed: {}", future.cause().getMessage());

                // use the channel's eventLoop
                scheduleReconnect(future.channel().eventLoop());
            }
        });
    }

    private SslContext buildTlsSslContext() throws SSLException {
        SslContext sslContext;
        if (!tlsVerificationEnabled) {
            LOG.debug("TLS certificate verification disabled!");
            sslContext = SslContextBuilder.forClient()
                    .trustManager(InsecureTrustManagerFactory.INSTANCE)
                    .endpointIdentificationAlgorithm(null) // turn off hostname verification
                    .build();
        } else if (!Strings.isNullOrEmpty(tlsTrustCertChainFile)) {
            LOG.debug("TLS certificate chain file: {}", tlsTrustCertChainFile);
            sslContext = SslContextBuilder.forClient()
                    .trustManager(new File (tlsTrustCertChainFile))
                    .endpointIdentificationAlgorithm("HTTPS")
                    .build();
        } else {
            sslContext = SslContextBuilder.forClient()
                    .endpointIdentificationAlgorithm("HTTPS")
                    .build();
        }
        return sslContext;
    }

    private SslContext buildMtlsSslContext() throws SSLException {
        SslContextBuilder sslContextBuilder = SslContextBuilder.forClient();

        if (!Strings.isNullOrEmpty(mtlsServerCertificate)) {
            LOG.debug("TLS certificate chain file: {}", mtlsServerCertificate);
            X509Certificate cert;
            try (InputStream certStream = new ByteArrayInputStream(mtlsServerCertificate.getBytes(StandardCharsets.UTF_8))) {
                CertificateFactory factory = CertificateFactory.getInstance("X509");
                cert = (X509Certificate) factory.generateCertificate(certStream);
            } catch (IOException | CertificateException e) {
                throw new IllegalArgumentException("Invalid X509 mTLS server certificate.");
            }
            sslContextBuilder.trustManager(cert);
        } else if (!Strings.isNullOrEmpty(tlsTrustCertChainFile)) {
            sslContextBuilder.trustManager(new File (tlsTrustCertChainFile));
        }

        return sslContextBuilder.keyManager(
                        new File(mtlsClientCertificate),
                        new File(mtlsClientKey))
                .clientAuth(ClientAuth.REQUIRE)
                .build();
    }

    /**
     * Schedules a reconnection attempt on Netty's event loop.
     */
    protected void scheduleReconnect(EventLoopGroup workerGroup) {
        workerGroup.schedule(() -> {
            connectionAttempts++;
            if (connectionAttempts > MAX_CONNECT_ATTEMPTS && !isConnected) {
                failureHandler.failOutput(output,"Unable to connect to " + address + ":" + port);
                return;
            }
            if(connectionAttempts <= MAX_CONNECT_ATTEMPTS) {
                LOG.info("Starting reconnection attempt {} of {}", connectionAttempts, MAX_CONNECT_ATTEMPTS);
            }
            createConnection(workerGroup);
        }, CONNECT_RETRY_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }
}
