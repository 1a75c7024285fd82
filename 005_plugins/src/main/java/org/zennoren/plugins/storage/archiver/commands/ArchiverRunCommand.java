/*
 * Starts the archiver from the command line. It first builds a small injector that holds only the
 * Iceberg S3 and MongoDB preflight checks and runs them. Only if they pass does it build the full
 * injector, register a shutdown hook and start every service. It then parks the main thread.
 * Configuration is loaded separately for each injector, each time from environment variables,
 * system properties and an optional properties file. Any startup exception, or any later service
 * failure, ends the process with exit status 1.
 */
package org.zennoren.plugins.storage.archiver.commands;

import com.codahale.metrics.MetricRegistry;
import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.Repository;
import com.github.joschi.jadconfig.RepositoryException;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.guice.NamedConfigParametersModule;
import com.github.joschi.jadconfig.repositories.EnvironmentRepository;
import com.github.joschi.jadconfig.repositories.PropertiesRepository;
import com.github.joschi.jadconfig.repositories.SystemPropertiesRepository;
import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Binder;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Stage;
import com.google.inject.multibindings.MapBinder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.zennoren.plugins.common.metrics.MetricsModule;
import org.zennoren.plugins.common.metrics.PrometheusExportConfiguration;
import org.zennoren.plugins.storage.archiver.ArchiverConfiguration;
import org.zennoren.plugins.storage.archiver.ArchiverModule;
import org.zennoren.plugins.storage.archiver.iceberg.ArchiverIcebergConfiguration;
import org.zennoren.plugins.storage.archiver.iceberg.IcebergS3PreflightCheck;
import org.zennoren.plugins.storage.archiver.kafka.KafkaArchiverCommandConfiguration;
import org.zennoren.plugins.storage.common.iceberg.IcebergConfiguration;
import org.zennoren.plugins.storage.common.iceberg.IcebergS3Module;
import org.graylog2.bindings.MongoDBModule;
import org.graylog2.bootstrap.CliCommand;
import org.graylog2.bootstrap.preflight.MongoDBPreflightCheck;
import org.graylog2.bootstrap.preflight.PreflightCheck;
import org.graylog2.bootstrap.preflight.PreflightCheckService;
import org.graylog2.configuration.MongoDbConfiguration;
import org.graylog2.configuration.TLSProtocolsConfiguration;
import org.graylog2.plugin.Version;
import org.graylog2.shared.bindings.GuiceInjectorHolder;
import org.graylog2.shared.metrics.MetricRegistryFactory;
import org.graylog2.shared.plugins.ChainingClassLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "run", description = "Run the archiver")
public class ArchiverRunCommand implements CliCommand {
    static final Logger log = LoggerFactory.getLogger(ArchiverRunCommand.class);

    /**
     * Left null when the option is absent, in which case only environment variables and system
     * properties supply configuration.
     */
    @Option(name = {"-f", "--configfile"}, description = "Configuration file for Graylog Archiver")
    private String configFile;

    protected static final Version version = Version.CURRENT_CLASSPATH;

    @Override
    public void run() {
        log.info("Archiver {} starting up", version);
        log.info("Configuration file: {}", Strings.isNullOrEmpty(configFile) ? "none" : configFile);

        try {
            // Runs before the full injector exists, so a missing bucket or an unreachable MongoDB
            // stops startup before the Kafka consumer is created; the exception reaches the outer
            // catch and the process exits with 1.
            runPreflightChecks();
            final Injector injector = injector();
            // Registered before the services start, so a stop signal arriving during startup still
            // triggers an orderly stop.
            addShutdownHook(injector);
            final ServiceManager serviceManager = injector.getInstance(ServiceManager.class);
            // Turns any service failure, for example the consumer rethrowing a commit error, into
            // an immediate exit with status 1; the direct executor runs this on the thread that
            // reports the failure.
            serviceManager.addListener(new ServiceManager.Listener() {
                @Override
                public void failure(Service service) {
                    System.exit(1);
                }
            }, MoreExecutors.directExecutor());
            // Throws if the services are not all running within 30 seconds or if one fails first;
            // the outer catch then logs the error and exits.
            serviceManager.startAsync().awaitHealthy(Duration.ofSeconds(30));

            // Block the main thread until the process is stopped
            try {
                // A thread joining itself never finishes, so this only returns on interrupt; the
                // process otherwise lives until the shutdown hook or System.exit.
                Thread.currentThread().join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; run() then simply returns.
                Thread.currentThread().interrupt();
            }
        } catch (Exception e) {
            log.error("Failed with error:", e);
            System.exit(1);
        }
    }

    private void runPreflightChecks() throws ValidationException, RepositoryException {
        final Injector injector = preflightInjector();
        final PreflightCheckService preflightCheckService = injector.getInstance(PreflightCheckService.class);
        preflightCheckService.runChecks();
    }

    /**
     * On JVM shutdown, stops all services and waits until they have stopped, so the consumer's
     * shutDown can close Kafka and the Iceberg writer.
     */
    private static void addShutdownHook(Injector injector) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("Stopping");
            injector.getInstance(ServiceManager.class).stopAsync().awaitStopped();
            log.info("Stopped");
        }));
    }

    /**
     * Holds only what the two checks need: the configuration beans, the S3 client module and the
     * Iceberg configuration binding. Stage.PRODUCTION makes Guice create singletons eagerly when
     * the injector is built.
     */
    private Injector preflightInjector() throws ValidationException, RepositoryException {
        final JadConfig config = getConfig(configFile);

        return Guice.createInjector(
                Stage.PRODUCTION,
                new NamedConfigParametersModule(config.getConfigurationBeans(), true),
                new IcebergS3Module(),
                (Binder binder) -> binder.bind(IcebergConfiguration.class).to(ArchiverIcebergConfiguration.class),
                (Binder binder) -> {
                    // Checks are keyed by class name; Guice rejects a duplicate key when the
                    // injector is built.
                    final MapBinder<String, PreflightCheck> preflightCheckBinder = MapBinder.newMapBinder(binder, String.class, PreflightCheck.class);
                    preflightCheckBinder.addBinding(IcebergS3PreflightCheck.class.getCanonicalName()).to(IcebergS3PreflightCheck.class);
                    preflightCheckBinder.addBinding(MongoDBPreflightCheck.class.getCanonicalName()).to(MongoDBPreflightCheck.class);
                });
    }

    private Injector injector() throws ValidationException, RepositoryException {
        final JadConfig config = getConfig(configFile);
        // Wraps this class's own loader.
        final ChainingClassLoader chainingClassLoader = new ChainingClassLoader(this.getClass().getClassLoader());

        return GuiceInjectorHolder.createInjector(List.of(
            binder -> binder.bind(ChainingClassLoader.class).toInstance(chainingClassLoader),
            new MongoDBModule(),
            new NamedConfigParametersModule(config.getConfigurationBeans(), true),
            new ArchiverModule(),
            binder -> binder.bind(MetricRegistry.class).toInstance(MetricRegistryFactory.create()),
            new MetricsModule()));
    }

    /**
     * Configuration is read from environment variables prefixed GL_ARCHIVER_ and system properties
     * prefixed gl.archiver., plus the file when one is given.
     */
    private static JadConfig getConfig(String configFile) throws RepositoryException, ValidationException {
        final List<Repository> repositoryList = new ArrayList<>();
        repositoryList.add(new EnvironmentRepository("GL_ARCHIVER_"));
        repositoryList.add(new SystemPropertiesRepository("gl.archiver."));

        // The configuration file is only read if one was given on the command line
        if(!Strings.isNullOrEmpty(configFile)) {
            repositoryList.add(new PropertiesRepository(configFile));
        }

        JadConfig config = new JadConfig(repositoryList,
                new ArchiverConfiguration(),
                new MongoDbConfiguration(),
                new KafkaArchiverCommandConfiguration(),
                new ArchiverIcebergConfiguration(),
                new TLSProtocolsConfiguration(),
                new PrometheusExportConfiguration()
        );

        // Reads the repositories into the six beans and validates them; a missing or invalid value
        // throws here, before any injector is built.
        config.process();
        return config;
    }
}
