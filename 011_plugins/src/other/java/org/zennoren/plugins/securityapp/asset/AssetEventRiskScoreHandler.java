/*
 * Buffers per-asset event risk scores in an in-memory queue and feeds them in batches to
 * AssetEventRiskScoreCalculator. Callers enqueue through saveRiskScoreForAssets, while a task
 * scheduled in startUp repeatedly drains the queue at a fixed delay. The lifecycle follows Guava's
 * AbstractIdleService: when disabled, both enqueueing and scheduling do nothing. A gauge reports
 * the queue size from construction until shutDown. On shutdown the service waits up to 60 seconds
 * for the queue to empty before cancelling the task.
 */
package org.zennoren.plugins.securityapp.asset;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.github.joschi.jadconfig.util.Duration;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicates;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.securityapp.asset.vulnerability.EventRiskScore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.codahale.metrics.MetricRegistry.name;

@Singleton
public class AssetEventRiskScoreHandler extends AbstractIdleService {

    private static final Logger LOG = LoggerFactory.getLogger(AssetEventRiskScoreHandler.class);
    private static final String METRIC_QUEUE_SIZE = "size";
    public static final String METER_INCOMING_SCORES = "incomingScores";

    private final ScheduledExecutorService scheduler;
    private final MetricRegistry metricRegistry;

    private final boolean enabled;
    private final Duration updateInterval;
    /**
     * Caps how many scores go into one calculator call.
     */
    private final Integer riskScoreUpdateBatchSize;
    private final AssetEventRiskScoreCalculator calculator;

    /**
     * The queue is unbounded and shared between callers of saveRiskScoreForAssets and the
     * scheduler thread that drains it.
     */
    private final ConcurrentLinkedQueue<EventRiskScore> scoreQueue;
    /**
     * The field is volatile because startUp writes it and shutDown reads it, possibly on different
     * threads. It stays null when the service is disabled.
     */
    private volatile ScheduledFuture<?> scheduledTask;
    /**
     * Repeats the check while it returns anything other than true, waiting one second between
     * attempts. After 60 seconds it stops and throws RetryException.
     */
    final Retryer<Boolean> queueDrainRetryer = RetryerBuilder.<Boolean>newBuilder()
           .retryIfResult(Predicates.not(Predicates.equalTo(true)))
           .withWaitStrategy(WaitStrategies.fixedWait(1, TimeUnit.SECONDS))
           .withStopStrategy(StopStrategies.stopAfterDelay(60, TimeUnit.SECONDS))
           .build();
    private final Meter incomingScoresMeter;

    @Inject
    public AssetEventRiskScoreHandler(@Named("daemonScheduler") ScheduledExecutorService scheduler,
                                 MetricRegistry metricRegistry,
                                 @Named("assets_enable_asset_risk_score_calculation") boolean enabled,
                                 @Named("assets_event_risk_score_update_interval") Duration updateInterval,
                                 @Named("assets_event_risk_score_update_batch_size") Integer riskScoreUpdateBatchSize,
                                 AssetEventRiskScoreCalculator calculator) {
        this.scheduler = scheduler;
        this.metricRegistry = metricRegistry;
        this.enabled = enabled;
        this.updateInterval = updateInterval;
        this.riskScoreUpdateBatchSize = riskScoreUpdateBatchSize;
        this.calculator = calculator;

        this.scoreQueue = new ConcurrentLinkedQueue<>();
        // MetricRegistry.register throws IllegalArgumentException if the name already exists. The
        // gauge is registered whether or not the service is enabled.
        metricRegistry.register(queueSizeMetricName(), (Gauge<Integer>) scoreQueue::size);

        this.incomingScoresMeter = metricRegistry.meter(name(this.getClass(), METER_INCOMING_SCORES));
    }

    @Override
    protected void startUp() throws Exception {
        if (!enabled) {
            LOG.info("Asset risk score calculation is disabled.");
            return;
        }
        LOG.debug("Initializing asset risk score processor.");

        // Each run drains the whole queue in batches. With 250 queued scores and a batch size of
        // 100, the calculator gets 100, then 100, then 50, plus any scores added meanwhile.
        final Runnable runnable = () -> {
            while(!scoreQueue.isEmpty()) {
                final List<EventRiskScore> scoreBatch = new ArrayList<>();
                for (int i = 0; i < riskScoreUpdateBatchSize; i++) {
                    final EventRiskScore score = scoreQueue.poll();
                    // poll returns null once the queue empties mid-batch, and the partial batch is
                    // still processed.
                    if (score == null) {
                        LOG.debug("Reached the end of risk score queue.");
                        break;
                    }

                    scoreBatch.add(score);
                }
                LOG.debug("Polled batch [{}] of scores.", scoreBatch.size());

                // An exception escaping this run would cancel all later runs, so it is caught here
                // and processing resumes on the next run. The polled batch is not requeued.
                try {
                    calculator.calculateSetScores(scoreBatch);
                } catch (RuntimeException e) {
                    LOG.error("Error while calculating batch [{}] of risk scores.", scoreBatch.size(), e);
                    // Breaking out leaves the remaining queued scores for the next scheduled run.
                    break;
                }
            }
            LOG.debug("Risk score queue is empty. Will attempt to poll again in [{}] seconds.", updateInterval.toSeconds());
        };

        // The first run starts immediately, and each later run starts a full interval after the
        // previous one ends. The interval is truncated to whole seconds, and
        // scheduleWithFixedDelay rejects a delay of zero, so the interval must be at least one
        // second.
        scheduledTask = scheduler.scheduleWithFixedDelay(runnable, 0L, updateInterval.toSeconds(), TimeUnit.SECONDS);

        LOG.debug("Asset risk score processor initialization complete.");
    }

    /**
     * Adds one queue entry per asset id, all with the same raw score. When the service is
     * disabled, scores are discarded.
     */
    public void saveRiskScoreForAssets(Set<String> associatedAssets, double rawRiskScore) {
        if (!enabled) {
            return;
        }

        associatedAssets.forEach(a -> {
            incomingScoresMeter.mark();
            scoreQueue.add(new EventRiskScore(a, rawRiskScore));
        });
    }

    @Override
    protected void shutDown() throws Exception {
        // The gauge is removed before the enabled check because it was registered unconditionally.
        metricRegistry.remove(queueSizeMetricName());

        if (!enabled) {
            return;
        }

        // The scheduled task keeps draining during this wait and is cancelled after it. Anything
        // left after the timeout is not written by this class.
        waitForEmptyQueue();

        if (scheduledTask != null) {
            // cancel(false) lets a run already in progress finish but prevents further runs.
            scheduledTask.cancel(false);
        }
    }

    /**
     * Blocks the calling thread, checking once per second for up to about 60 seconds. It returns
     * whether or not the queue has emptied.
     */
    private void waitForEmptyQueue() {
        LOG.debug("Waiting until queued asset scores drain to MongoDB.");

        Callable<Boolean> checkForEmptyQueue = () -> {
            if (scoreQueue.isEmpty()) {
                return true;
            } else {
                LOG.debug("Waiting for queue to drain to MongoDB [{}]", scoreQueue.size());
                return false;
            }
        };

        try {
            queueDrainRetryer.call(checkForEmptyQueue);
        } catch (RetryException e) {
            LOG.debug("Queue not empty after 60s. Giving up.");
            return;
        } catch (ExecutionException e) {
            LOG.error("Error while waiting for empty queue.", e);
            return;
        }
        LOG.debug("Scores have successfully drained to MongoDB.");
    }

    private String queueSizeMetricName() {
        // The same name is used for registration and removal, so removal finds the gauge.
        return MetricRegistry.name(getClass(), METRIC_QUEUE_SIZE);
    }
}
