/*
 * Buffers event risk scores for assets and feeds them in batches to AssetEventRiskScoreCalculator
 * from a background task. saveRiskScoreForAssets puts one score per asset on a shared concurrent
 * queue. startUp schedules a fixed-delay task that polls the queue in batches of the configured
 * size and passes each batch to the calculator. shutDown waits up to 60 seconds for that task to
 * empty the queue and then cancels it. When the feature flag is off, nothing is scheduled and
 * incoming scores are ignored, but the queue-size gauge is still registered and removed.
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

@Singleton
public class AssetEventRiskScoreHandler extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(AssetEventRiskScoreHandler.class);

    private static final String METRIC_QUEUE_SIZE = "size";

    public static final String METER_INCOMING_SCORES = "incomingScores";

    private final ScheduledExecutorService scheduler;
    private final MetricRegistry metricRegistry;
    private final boolean enabled;
    private final Duration updateInterval;
    private final Integer riskScoreUpdateBatchSize;
    private final AssetEventRiskScoreCalculator calculator;

    /**
     * Unbounded and lock-free. Callers of saveRiskScoreForAssets write to it from any thread, and
     * the scheduled task and waitForEmptyQueue read it.
     */
    private final ConcurrentLinkedQueue<EventRiskScore> scoreQueue;
    /**
     * Volatile because startUp sets it and shutDown may read it on another thread; it stays null
     * when the feature is disabled.
     */
    private volatile ScheduledFuture<?> scheduledTask;

    /**
     * Repeats the check once per second for as long as it returns anything other than true, and
     * throws RetryException after 60 seconds.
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
                                      @Named(AssetConfiguration.ENABLE_ASSET_RISK_SCORE_CALCULATION) boolean enabled,
                                      @Named(AssetConfiguration.EVENT_RISK_SCORE_UPDATE_INTERVAL) Duration updateInterval,
                                      @Named(AssetConfiguration.EVENT_RISK_SCORE_UPDATE_BATCH_SIZE) Integer riskScoreUpdateBatchSize,
                                      AssetEventRiskScoreCalculator calculator) {
        this.scheduler = scheduler;
        this.metricRegistry = metricRegistry;
        this.enabled = enabled;
        this.updateInterval = updateInterval;
        this.riskScoreUpdateBatchSize = riskScoreUpdateBatchSize;
        this.calculator = calculator;
        this.scoreQueue = new ConcurrentLinkedQueue<>();
        // MetricRegistry.register throws IllegalArgumentException when a metric of this name
        // already exists. Only one instance can therefore be constructed until shutDown removes
        // the gauge.
        this.metricRegistry.register(queueSizeMetricName(), (Gauge<Integer>) scoreQueue::size);
        this.incomingScoresMeter = metricRegistry.meter(MetricRegistry.name(getClass(), METER_INCOMING_SCORES));
    }

    @Override
    protected void startUp() throws Exception {
        if(!enabled) {
            LOG.info("Asset risk score calculation is disabled.");
            return;
        }

        LOG.debug("Initializing asset risk score processor.");

        Runnable runnable = () -> {
            // Each run drains the whole queue: with 1100 queued scores and a batch size of 512,
            // the batches are 512, 512 and 76. Scores added while the loop runs are picked up in
            // the same run.
            while(!scoreQueue.isEmpty()) {
                List<EventRiskScore> scoreBatch = new ArrayList<>();
                for (int i = 0; i < riskScoreUpdateBatchSize; i++) {
                    EventRiskScore score = scoreQueue.poll();
                    if (score != null) {
                        scoreBatch.add(score);
                    } else {
                        LOG.debug("Reached the end of risk score queue.");
                        break;
                    }
                }
                LOG.debug("Polled batch [{}] of scores.", scoreBatch.size());
                // Under scheduleWithFixedDelay, an exception escaping this run cancels all later
                // runs, so it is caught here and processing resumes on the next run.
                try {
                    calculator.calculateSetScores(scoreBatch);
                } catch (RuntimeException e) {
                    LOG.error("Error while calculating batch [{}] of risk scores.", scoreBatch.size(), e);
                    // The failed batch was already polled, so its scores are not retried; the rest
                    // of the queue waits for the next run.
                    break;
                }
            }
            LOG.trace("Risk score queue is empty. Will attempt to poll again in [{}] seconds.", updateInterval.toSeconds());
        };

        // With a fixed delay the wait starts after a run finishes, so runs never overlap. The
        // first run starts at once, and the delay is the interval truncated to whole seconds.
        scheduledTask = scheduler.scheduleWithFixedDelay(runnable, 0, updateInterval.toSeconds(), TimeUnit.SECONDS);

        LOG.debug("Asset risk score processor initialization complete.");
    }

    /**
     * An empty set queues nothing. Each asset gets its own score entry and meter mark, and ids are
     * not deduplicated against scores already queued.
     */
    public void saveRiskScoreForAssets(Set<String> associatedAssets, double rawRiskScore, String eventDefinitionId) {
        if(!enabled) return;

        associatedAssets.forEach(a -> {
            incomingScoresMeter.mark();
            scoreQueue.add(new EventRiskScore(a, rawRiskScore, eventDefinitionId));
        });
    }

    @Override
    protected void shutDown() throws Exception {
        // Removed before the enabled check, so a disabled instance also unregisters the gauge that
        // the constructor registered.
        metricRegistry.remove(queueSizeMetricName());
        if(!enabled) return;

        // This only waits for the scheduled task to empty the queue, then cancels the task. It
        // does not drain the queue itself.
        waitForEmptyQueue();

        if (scheduledTask != null) {
            // Passing false lets a run that is already processing a batch finish rather than
            // interrupting it.
            scheduledTask.cancel(false);
        }
    }

    /**
     * Returns once the queue is seen empty or once the 60-second limit passes, whichever comes
     * first; a timeout leaves the remaining scores in the queue.
     */
    private void waitForEmptyQueue() {
        LOG.debug("Waiting until queued asset scores drain to MongoDB.");
        Callable<Boolean> checkForEmptyQueue = () -> {
            if (scoreQueue.isEmpty()) {
                return true;
            }
            LOG.debug("Waiting for queue to drain to MongoDB [{}]", scoreQueue.size());
            return false;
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
        return MetricRegistry.name(getClass(), METRIC_QUEUE_SIZE);
    }

    /**
     * A risk score for one asset, by asset id.
     */
    public record AssetRiskScore(String id, double riskScore) {
    }
}
