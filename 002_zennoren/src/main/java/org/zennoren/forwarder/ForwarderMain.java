/*
 * Boots the forwarder process. main requires exactly one argument, and loadConfiguration fills a
 * ForwarderConfiguration from that properties file. start builds a Guice injector from
 * ForwarderBindings, picks the services to run and blocks until a ServiceManager reports them
 * healthy. The returned instance keeps the injector, manager and bindings so close can stop the
 * services before closing the bindings; main registers close as a shutdown hook.
 */
package org.zennoren.forwarder;

import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.RepositoryException;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.guava.GuavaConverterFactory;
import com.github.joschi.jadconfig.repositories.PropertiesRepository;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.forwarder.bindings.ForwarderBindings;
import org.zennoren.forwarder.config.ForwarderConfiguration;
import org.zennoren.forwarder.rest.RestApiService;

/**
 * Starts the forwarder program: reads its configuration file, builds its bindings and starts its
 * services (the REST API when forwarder_api_enabled is set). Usage: ForwarderMain CONFIG_FILE
 */
public final class ForwarderMain implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderMain.class);

    private final Injector injector;
    private final ServiceManager serviceManager;
    private final ForwarderBindings bindings;

    private ForwarderMain(Injector injector, ServiceManager serviceManager, ForwarderBindings bindings) {
        this.injector = injector;
        this.bindings = bindings;
        this.serviceManager = serviceManager;
    }

    public static void main(String[] args) throws Exception {
        // Any other argument count prints usage and exits with status 2 before any configuration
        // is read.
        if (args.length != 1) {
            System.err.println("Usage: ForwarderMain CONFIG_FILE");
            System.exit(2);
        }
        final ForwarderMain forwarder = start(loadConfiguration(Path.of(args[0])));
        // The hook is added only after start returns, so a failure while loading or starting
        // leaves no hook to run close.
        Runtime.getRuntime().addShutdownHook(new Thread(forwarder::close, "forwarder-shutdown"));
    }

    public static ForwarderConfiguration loadConfiguration(Path file) throws RepositoryException, ValidationException {
        final ForwarderConfiguration configuration = new ForwarderConfiguration();
        // GuavaConverterFactory adds converters for Guava types; process reads the file, converts
        // the values and validates them, throwing ValidationException on a bad value.
        new JadConfig(new PropertiesRepository(file.toFile()), configuration)
                .addConverterFactory(new GuavaConverterFactory())
                .process();
        return configuration;
    }

    public static ForwarderMain start(ForwarderConfiguration configuration) {
        final ForwarderBindings bindings = new ForwarderBindings(configuration);
        final Injector injector = Guice.createInjector(bindings);
        final List<Service> services = new ArrayList<>();
        // When the API is disabled the list stays empty, and the manager is built with no
        // services.
        if (configuration.isForwarderApiEnabled()) {
            services.add(injector.getInstance(RestApiService.class));
        }
        final ServiceManager serviceManager = new ServiceManager(services);
        // awaitHealthy blocks until every service is running and throws IllegalStateException if
        // one fails.
        serviceManager.startAsync().awaitHealthy();
        LOG.info("Forwarder started with services {}", services);
        return new ForwarderMain(injector, serviceManager, bindings);
    }

    public Injector getInjector() {
        return injector;
    }

    @Override
    public void close() {
        try {
            // Services stop before the bindings close. If they take longer than 30 seconds, the
            // timeout is logged and the bindings are closed anyway.
            serviceManager.stopAsync().awaitStopped(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LOG.warn("Forwarder services did not stop in time", e);
        }
        bindings.close();
    }
}
