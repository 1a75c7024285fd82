/*
 * Runs a loop on the service's own execution thread, where each pass reads the backend config and,
 * on the leader, schedules automatic optimize. When the backend is enabled, each pass also opens
 * an Iceberg catalog, loads every table as an access check, starts a journal reader writing
 * through an IcebergWriter, and starts a health monitor. The thread then waits on a latch that is
 * never counted down, so only an interrupt from a backend update event or from shutdown ends the
 * wait. After that it tears the components down and loops. The three AtomicReference fields are
 * published only after a complete start and cleared on teardown, so activeCatalog() exposes a
 * catalog only while a start has fully succeeded.
 */
package org.zennoren.plugins.datalake;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.Service;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.iceberg.exceptions.NotFoundException;
import org.zennoren.plugins.datalake.backend.DataLakeBackendUpdateEvent;
import org.zennoren.plugins.datalake.iceberg.DataLakeIcebergSettingsProvider;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datalake.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datalake.iceberg.IcebergWriter;
import org.zennoren.plugins.datalake.output.DataLakeJournalReader;
import org.graylog2.cluster.leader.LeaderElectionService;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service runs the Data Lake runtime services in order:
 * <br>
 * <ol>
 *     <li>Iceberg catalog</li>
 *     <li>Journal Reader</li>
 *     <li>Health Monitor</li>
 * </ol>
 * and restarts them whenever the backend configuration changes.
 */
@Singleton
public class DataLakeRuntimeService extends AbstractExecutionThreadService {
    /**
     * Shared with the nested listener, which logs under this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeRuntimeService.class);

    private final DataLakeBackendService backendService;
    private final DataLakeService dataLakeService;
    private final DataLakeJournalReader.Factory journalReaderFactory;
    private final DataLakeIcebergSettingsProvider icebergSettingsProvider;
    private final DataLakeNotificationService notificationService;
    private final IcebergCatalogFactory icebergCatalogFactory;
    private final IcebergTableProvider icebergTableProvider;
    private final EventBus eventBus;
    private final LeaderElectionService leaderElectionService;
    private final DataLakeHealthMonitor.Factory healthMonitorFactory;
    /**
     * The injected value is read as milliseconds; it bounds how long stopService waits for each
     * component.
     */
    private final Duration shutdownTimeout;

    /**
     * Runs the lifecycle listener callbacks for this service and for the journal readers.
     */
    private final ScheduledExecutorService executorService;
    private final ObjectMapper objectMapper;
    /**
     * Captured in startUp, which Guava runs on the same thread as run(); both triggerShutdown and
     * handleBackendChange interrupt it.
     */
    private Thread executionThread;

    /**
     * Hold the components of the current pass so that teardown and activeCatalog() can see them;
     * they are null whenever no complete start is active.
     */
    private final AtomicReference<IcebergCatalog> icebergCatalogRef = new AtomicReference<>();
    private final AtomicReference<DataLakeJournalReader> journalReaderRef = new AtomicReference<>();
    private final AtomicReference<DataLakeHealthMonitor> healthMonitorRef = new AtomicReference<>();

    @Inject
    public DataLakeRuntimeService(DataLakeBackendService backendService,
                                  DataLakeService dataLakeService,
                                  DataLakeJournalReader.Factory journalReaderFactory,
                                  DataLakeIcebergSettingsProvider icebergSettingsProvider,
                                  DataLakeNotificationService notificationService,
                                  IcebergCatalogFactory icebergCatalogFactory,
                                  IcebergTableProvider icebergTableProvider,
                                  EventBus eventBus,
                                  LeaderElectionService leaderElectionService,
                                  DataLakeHealthMonitor.Factory healthMonitorFactory,
                                  ObjectMapper objectMapper,
                                  @Named("shutdown_timeout") int shutdownTimeout,
                                  @Named("daemonScheduler") ScheduledExecutorService executorService) {
        this.backendService = backendService;
        this.dataLakeService = dataLakeService;
        this.journalReaderFactory = journalReaderFactory;
        this.icebergSettingsProvider = icebergSettingsProvider;
        this.notificationService = notificationService;
        this.icebergCatalogFactory = icebergCatalogFactory;
        this.icebergTableProvider = icebergTableProvider;
        this.eventBus = eventBus;
        this.leaderElectionService = leaderElectionService;
        this.healthMonitorFactory = healthMonitorFactory;
        this.objectMapper = objectMapper;
        // A shutdown_timeout of 30000 becomes a 30-second Duration.
        this.shutdownTimeout = Duration.ofMillis(shutdownTimeout);
        this.executorService = executorService;

        // Logs this service's own state transitions; the callbacks run on the daemon scheduler
        // rather than on the loop thread.
        addListener(new ServiceLoggingListener(this), executorService);
    }

    @Override
    protected void startUp() throws Exception {
        LOG.info("Starting runtime service");
        // The thread is recorded before the service registers on the event bus, so
        // handleBackendChange never sees a null thread.
        this.executionThread = Thread.currentThread();
        this.eventBus.register(this);
    }

    @Override
    protected void triggerShutdown() {
        LOG.info("Trigger shutdown for runtime service");
        // The interrupt ends the latch wait in run(). isRunning() is then false because the state
        // is STOPPING, so the loop tears down and exits.
        this.executionThread.interrupt();
    }

    public Optional<IcebergCatalog> activeCatalog() {
        return Optional.ofNullable(icebergCatalogRef.get());
    }

    @Override
    protected void run() throws Exception {
        // Each pass re-reads the config, so changes published before an interrupt take effect on
        // the next pass.
        while (isRunning()) {
            final DataLakeConfig dataLakeConfig = backendService.getConfig();

            // Schedule the automatic optimize job only on the leader node
            if (leaderElectionService.isLeader()) {
                // Runs on every pass, even when the backend is disabled, but only on the leader
                // node.
                dataLakeService.scheduleAutomaticOptimize(dataLakeConfig);
            }

            if (backendService.isEnabled(dataLakeConfig)) {
                // These locals track components created so far in this pass, so a failure can
                // release them; the shared references are untouched until every step succeeds.
                IcebergCatalog createdCatalog = null;
                DataLakeJournalReader createdJournalReader = null;
                try {
                    LOG.info("Starting Iceberg catalog");
                    var icebergCatalog = icebergCatalogFactory.create(icebergSettingsProvider.get());
                    createdCatalog = icebergCatalog;

                    LOG.debug("Loading all existing table to check access");
                    // Loading each table surfaces missing or inaccessible tables as exceptions
                    // before the journal reader starts writing.
                    icebergCatalog.listTables().forEach(name -> {
                        LOG.debug("Loading table: {}", name);
                        icebergCatalog.loadTable(name);
                    });

                    LOG.info("Starting journal reader");
                    var journalReader = journalReaderFactory.create(new IcebergWriter(
                            icebergCatalog,
                            icebergTableProvider,
                            objectMapper,
                            dataLakeConfig.icebergTargetFileSize()
                    ), dataLakeConfig);
                    createdJournalReader = journalReader;
                    // Waits up to five seconds for the reader to run; a TimeoutException lands in
                    // the general catch below.
                    startService(journalReader);

                    var dataLakeHealthMonitor = healthMonitorFactory.create(dataLakeConfig);
                    dataLakeHealthMonitor.startMonitoring();

                    // update the references to the started services
                    icebergCatalogRef.set(icebergCatalog);
                    journalReaderRef.set(journalReader);
                    healthMonitorRef.set(dataLakeHealthMonitor);

                    // everything is fine
                    notificationService.resolveRuntimeStartupError();
                } catch (NotFoundException e) {
                    LOG.error("Couldn't load Iceberg table from storage", e);
                    notificationService.runtimeStartupError(StringUtils.f("Couldn't load Iceberg table from storage: %s", e.getMessage()));
                    releaseAfterFailedStart(createdCatalog, createdJournalReader);
                } catch (Exception e) {
                    LOG.error("Couldn't start Data Lake services", e);
                    notificationService.runtimeStartupError(StringUtils.f("An error occurred during startup: %s", e.getMessage()));
                    releaseAfterFailedStart(createdCatalog, createdJournalReader);
                }
            } else {
                LOG.info("No active Data Lake backend found");
            }

            try {
                LOG.info("Waiting for configuration event");

                // blocks until the thread is interrupted by a backend change or shutdown
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                // just ignore
            }

            // The reader is stopped before the catalog it writes through is closed. A reader found
            // not running keeps its reference here.
            if (journalReaderRef.get() != null && journalReaderRef.get().isRunning()) {
                LOG.info("Stopping journal reader");
                stopService(journalReaderRef.get());
                journalReaderRef.set(null);
            } else {
                LOG.info("Journal reader not running");
            }

            if (icebergCatalogRef.get() != null) {
                try {
                    LOG.info("Closing Iceberg catalog");
                    // A failed close is only logged, and the finally block still clears the
                    // reference so activeCatalog() stops returning it.
                    icebergCatalogRef.get().close();
                } catch (Exception e) {
                    LOG.warn("Couldn't close Iceberg catalog", e);
                } finally {
                    icebergCatalogRef.set(null);
                }
            }

            if (healthMonitorRef.get() != null) {
                healthMonitorRef.get().stopMonitoring();
                healthMonitorRef.set(null);
            }
        }
    }

    @Subscribe
    public void handleBackendChange(DataLakeBackendUpdateEvent event) {
        LOG.info("Handling backend change: {}", event);

        // Runs on the event bus thread; interrupting the loop thread sends it into teardown and a
        // fresh pass with the new config.
        this.executionThread.interrupt();
    }

    @Override
    protected void shutDown() throws Exception {
        LOG.info("Shutdown runtime service");
        // Unregistering stops further backend events from interrupting the thread after the loop
        // has ended.
        this.eventBus.unregister(this);
    }

    private void startService(Service service) throws TimeoutException {
        service.addListener(new ServiceLoggingListener(service), executorService);
        // The listener is added before startAsync, so the starting transition is also logged.
        service.startAsync().awaitRunning(Duration.ofSeconds(5));
    }

    private void stopService(Service service) throws TimeoutException {
        try {
            // awaitTerminated throws IllegalStateException when the service ends in FAILED; that
            // case is ignored. A timeout is only logged and not rethrown, and the service may keep
            // running.
            service.stopAsync().awaitTerminated(this.shutdownTimeout);
        } catch (IllegalStateException ignore) {
        } catch (TimeoutException e) {
            LOG.warn("Service <{}> didn't stop within {}", service.getClass().getSimpleName(), this.shutdownTimeout);
        }
    }

    /**
     * Undoes a partial start in the same order as teardown, reader before catalog. Each step's
     * failure is logged so that the other step still runs.
     */
    private void releaseAfterFailedStart(IcebergCatalog catalog, DataLakeJournalReader journalReader) {
        if (journalReader != null) {
            try {
                stopService(journalReader);
            } catch (Exception e) {
                LOG.warn("Couldn't stop journal reader", e);
            }
        }
        if (catalog != null) {
            try {
                catalog.close();
            } catch (Exception e) {
                LOG.warn("Couldn't close Iceberg catalog", e);
            }
        }
    }

    /**
     * Names services by their simple class name and logs each lifecycle transition, with failures
     * logged at error level along with their cause.
     */
    private static class ServiceLoggingListener extends Service.Listener {
        private final String serviceName;

        public ServiceLoggingListener(Service service) {
            this.serviceName = Objects.requireNonNull(service).getClass().getSimpleName();
        }

        @Override
        public void starting() {
            LOG.debug("Service <{}> is starting", serviceName);
        }

        @Override
        public void running() {
            LOG.debug("Service <{}> is running", serviceName);
        }

        @Override
        public void stopping(@Nonnull Service.State from) {
            LOG.debug("Service <{}> is stopping from state <{}>", serviceName, from);
        }

        @Override
        public void terminated(@Nonnull Service.State from) {
            LOG.debug("Service <{}> is terminated from state <{}>", serviceName, from);
        }

        @Override
        public void failed(@Nonnull Service.State from, @Nonnull Throwable failure) {
            LOG.error("Service <{}> has failed from state <{}>", serviceName, from, failure);
        }
    }
}
