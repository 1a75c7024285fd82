/*
 * Queues assignment emails for investigations on a background thread. As a Guava idle service,
 * startUp must run before sendEmail. On every call, sendEmail reads the cluster-wide
 * investigations config and drops the request when notifications are disabled or nobody is
 * assigned; otherwise it submits a task from the factory to the executor. The single worker thread
 * sends queued emails one at a time in submission order, and shutDown drains that queue within a
 * time limit.
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class InvestigationNotificationService extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(InvestigationNotificationService.class);
    private final InvestigationsEmailSenderTask.Factory taskFactory;
    /**
     * Null until startUp runs; it is set there and then used by sendEmail and shutDown.
     */
    private ExecutorService executor;
    private final ClusterConfigService clusterConfigService;

    @Inject
    public InvestigationNotificationService(InvestigationsEmailSenderTask.Factory taskFactory, ClusterConfigService clusterConfigService) {
        this.taskFactory = taskFactory;
        this.clusterConfigService = clusterConfigService;
    }

    @Override
    protected void startUp() throws Exception {
        // One named thread takes tasks from an unbounded queue, so callers of sendEmail do not
        // wait for mail delivery.
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setNameFormat("investigation-notification-service-%d")
            .build());
        ThreadPoolExecutor singleThreadExecutor = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFactoryBuilder().setNameFormat("Investigations-Email-Sender").build());
    }

    public void sendEmail(Investigation investigation) {
        // A missing id fails fast with a NullPointerException carrying this message, before the
        // executor and config checks.
        Preconditions.checkNotNull(investigation.id(), "An investigation ID is required.");
        if (executor == null) {
            throw new RuntimeException("The thread executor has not been initialized yet.");
        }
        // Read on each call, so turning notifications on or off takes effect for the next call;
        // when no config is stored, the defaults apply.
        InvestigationsConfig investigationsConfig = clusterConfigService.getOrDefault(
            InvestigationsConfig.class, InvestigationsConfig.getDefault());

        if (!investigationsConfig.enableAssignmentNotifications()) {
            LOG.debug("Investigations email notifications are disabled.");
            return;
        }

        if (StringUtils.isBlank(investigation.assignedTo())) {
            LOG.debug("Investigation [{}/{}] is not assigned to a user or team. A notification will not be sent.",
                investigation.name(), investigation.id());
            return;
        }

        LOG.debug("Sending assignment email for investigation [{}]...", investigation.name());

        // The task captures the investigation now; the email is built and sent later on the worker
        // thread.
        executor.submit(taskFactory.create(investigation));
    }

    @Override
    protected void shutDown() throws Exception {
        executor.shutdown();
        try {
            // Queued tasks may still run during the wait; after 60 seconds, shutdownNow interrupts
            // running work and drops queued tasks.
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                LOG.warn("Timed-out shutting down Investigations email sender. Trying force with with shutdownNow()...");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOG.warn("Interrupted during shutdown", e);
        }
    }
}
