package org.zennoren.forwarder.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jakarta.rs.json.JacksonXmlBindJsonProvider;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Injector;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.servlet.jakarta.exporter.MetricsServlet;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.ext.ContextResolver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.unixdomain.server.UnixDomainServerConnector;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.zennoren.metrics.prometheus.PrometheusExporter;
import org.graylog2.shared.rest.exceptionmappers.AnyExceptionClassMapper;
import org.graylog2.shared.rest.exceptionmappers.WebApplicationExceptionMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApiService extends AbstractIdleService {
    private static final Logger log = LoggerFactory.getLogger(RestApiService.class);

    /**
     * Null selects the Unix domain socket mode; every branch on transport reads this field.
     */
    private final HostAndPort bindAddress;

    private final Path socketPath;

    private final Set<PosixFilePermission> socketPermissions;

    private final ObjectMapper objectMapper;

    private final PrometheusExporter prometheusExporter;

    private final Injector injector;

    /**
     * Assigned in startUp and stays null if the service never started, which shutDown checks for.
     */
    @Nullable
    private Server httpServer = null;
    /**
     * Kept so shutDown can remove the same instance from the default registry it was added to.
     */
    private Collector prometheusMetricsCollector;

    @Inject
    public RestApiService(@Named("forwarder_api_tcp_bind_address") @Nullable HostAndPort bindAddress,
                          @Named("forwarder_api_socket_path") Path socketPath,
                          @Named("forwarder_api_socket_permissions") Set<PosixFilePermission> socketPermissions,
                          ObjectMapper objectMapper,
                          PrometheusExporter prometheusExporter,
                          Injector injector) {
        this.bindAddress = bindAddress;
        this.socketPath = socketPath;
        this.socketPermissions = socketPermissions;
        this.objectMapper = objectMapper;
        this.prometheusExporter = prometheusExporter;
        this.injector = injector;
    }

    @Override
    protected void startUp() throws IOException {
        httpServer = createHttpServer();
        httpServer.setHandler(createHandler());

        if (isUsingDomainSocket()) {
            // Only the parent directories are created here; Jetty creates the socket file itself
            // when it binds.
            createSocketDir();
        }

        log.debug("Starting HTTP listener at <{}>", getBindingInfo());

        try {
            httpServer.start();
        } catch (Exception e) {
            log.error("Unable to start REST API. Please check your configuration.", e);
            // Rethrowing makes the Guava service fail instead of reporting it as running.
            throw new IOException("Unable to start REST API at <" + getBindingInfo() + ">", e);
        }

        // Permissions come after start because the socket file only exists once the connector has
        // bound it.
        if (isUsingDomainSocket()) {
            setSocketPermissions();
        }

        log.info("Started REST API at <{}>", getBindingInfo());
    }

    private Handler createHandler() {
        ServletHolder jerseyServlet = new ServletHolder(createJerseyContainer());
        ServletHolder prometheusServlet = new ServletHolder(createPrometheusServlet());
        ServletHolder defaultServlet = new ServletHolder(DefaultServlet.class);

        // Option flags 0 set up the context without sessions or security handlers.
        ServletContextHandler context = new ServletContextHandler(0);
        context.setContextPath("/");
        context.addServlet(jerseyServlet, "/api/*");
        context.addServlet(prometheusServlet, "/api/metrics/prometheus");
        // Requests matching no other mapping are served as static files from the base resource
        // below.
        context.addServlet(defaultServlet, "/");
        // Static content is read from the classpath directory /web.
        context.setBaseResource(ResourceFactory.of(context).newClassLoaderResource("/web", false));

        return context;
    }

    private String getBindingInfo() {
        if (isUsingDomainSocket()) {
            return socketPath.toAbsolutePath().toString();
        } else {
            return bindAddress.toString();
        }
    }

    /**
     * True exactly when no TCP bind address was configured.
     */
    private boolean isUsingDomainSocket() {
        return bindAddress == null;
    }

    private void createSocketDir() throws IOException {
        // For a relative socket path such as "run/api.sock" this creates "<working dir>/run".
        Files.createDirectories(socketPath.toAbsolutePath().getParent());
    }

    private void setSocketPermissions() {
        final var permissionsString = PosixFilePermissions.toString(socketPermissions);
        try {
            log.info("Setting permissions for \"{}\" to \"{}\".", socketPath, permissionsString);
            Files.setPosixFilePermissions(socketPath, socketPermissions);
        } catch (Exception e) {
            log.warn("Unable to set permissions for \"{}\" to \"{}\". Keeping default permissions.", socketPath, permissionsString);
        }
    }

    private Server createHttpServer() throws IOException {
        final Server server;
        if (isUsingDomainSocket()) {
            server = new Server();
            final UnixDomainServerConnector connector = new UnixDomainServerConnector(server);
            // Up to 64 pending connections wait to be accepted before new ones are refused.
            connector.setAcceptQueueSize(64);

            setUnixSocket(connector);

            server.addConnector(connector);
        } else {
            server = new Server(new InetSocketAddress(this.bindAddress.getHost(), this.bindAddress.getPort()));

        }

        return server;
    }

    private void setUnixSocket(UnixDomainServerConnector connector) throws IOException {
        // A socket file left behind by an earlier run would make the bind fail, so it is removed
        // first.
        Files.deleteIfExists(socketPath);
        connector.setUnixDomainPath(socketPath);
    }

    private ServletContainer createJerseyContainer() {
        // Scans the resources package and its subpackages for resource classes, adds the two
        // exception mappers and the JSON provider, and supplies the injected ObjectMapper for
        // every type it is asked for.
        final ResourceConfig resourceConfig = new ResourceConfig()
                .packages(true, "org.zennoren.forwarder.rest.resources")
                .registerClasses(
                        AnyExceptionClassMapper.class,
                        JacksonXmlBindJsonProvider.class,
                        WebApplicationExceptionMapper.class
                )
                .register((ContextResolver<ObjectMapper>) type -> objectMapper)
                .register(new GuiceResourcesFeature(injector));

        return new ServletContainer(resourceConfig);
    }


    private MetricsServlet createPrometheusServlet() {
        // The no-argument register() adds the collector to the default registry, which the
        // no-argument MetricsServlet also reads from.
        prometheusMetricsCollector = prometheusExporter.createCollector().register();
        return new MetricsServlet();
    }

    private void unregisterPrometheusCollector() {
        if (prometheusMetricsCollector != null) {
            CollectorRegistry.defaultRegistry.unregister(prometheusMetricsCollector);
        }
    }

    @Override
    protected void shutDown() throws Exception {
        if (httpServer != null) {
            // A failed startUp can leave a created but unstarted server, which is not stopped but
            // is still destroyed.
            if (httpServer.isStarted()) {
                log.info("Shutting down HTTP listener at <{}>", getBindingInfo());
                httpServer.stop();
            }
            httpServer.destroy();
        }
        // Runs even when no server was created, since the method does nothing if no collector was
        // registered.
        unregisterPrometheusCollector();
    }

}
