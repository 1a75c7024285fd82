/*
 * Buffers event risk scores per asset and writes them through the calculator on a schedule, as a
 * Guava idle service. saveRiskScoreForAssets adds entries to a concurrent queue that it shares
 * with a fixed-delay task set up in startUp, and that task drains the queue in batches of the
 * configured size. shutDown waits up to about a minute for the queue to empty, then cancels the
 * task. A gauge reports the queue length and a meter counts incoming scores.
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
    private final Duration updateInterval;
    private final Integer riskScoreUpdateBatchSize;
    private final AssetEventRiskScoreCalculator calculator;

    /**
     * Written by callers of saveRiskScoreForAssets and read by the scheduler thread, so it is a
     * non-blocking concurrent queue with no extra locking.
     */
    private final ConcurrentLinkedQueue<EventRiskScore> scoreQueue;
    /**
     * Set in startUp and read in shutDown, which may run on different threads, hence volatile.
     */
    private volatile ScheduledFuture<?> scheduledTask;

    /**
     * Repeats the check while it does not return true, waiting one second between attempts, and
     * gives up with RetryException after 60 seconds.
     */
    final Retryer<Boolean> queueDrainRetryer = RetryerBuilder.<Boolean>newBuilder()
            .retryIfResult(Predicates.not(Predicates.equalTo(true)))
            .withWaitStrategy(WaitStrategies.fixedWait(1L, TimeUnit.SECONDS))
            .withStopStrategy(StopStrategies.stopAfterDelay(60L, TimeUnit.SECONDS))
            .build();
    private final Meter incomingScoresMeter;

    @Inject
    public AssetEventRiskScoreHandler(@Named("daemonScheduler") ScheduledExecutorService scheduler,
                                      MetricRegistry metricRegistry,
                                      @Named(AssetConfiguration.EVENT_RISK_SCORE_UPDATE_INTERVAL) Duration updateInterval,
                                      @Named(AssetConfiguration.EVENT_RISK_SCORE_UPDATE_BATCH_SIZE) Integer riskScoreUpdateBatchSize,
                                      AssetEventRiskScoreCalculator calculator) {
        this.scheduler = scheduler;
        this.updateInterval = updateInterval;
        this.riskScoreUpdateBatchSize = riskScoreUpdateBatchSize;
        this.calculator = calculator;
        this.scoreQueue = new ConcurrentLinkedQueue<>();
        // size() walks the whole queue, so each gauge read costs time in proportion to its length;
        // register throws if this name is already taken.
        metricRegistry.register(MetricRegistry.name(getClass(), METRIC_QUEUE_SIZE), (Gauge<Integer>) scoreQueue::size);
        this.incomingScoresMeter = metricRegistry.meter(MetricRegistry.name(getClass(), METER_INCOMING_SCORES));
    }

    // Once this class is running, go to the queue and gather a batch of scores (worth of total scores for batch size)
    @Override
    protected void startUp() throws Exception {
        LOG.debug("Initializing asset risk score processor.");
        Runnable runnable = () -> {
            // Emptiness is checked again after each batch, so scores added during a drain are
            // handled in the same run; 1200 queued scores with batch size 512 give batches of 512,
            // 512 and 176.
            while(!scoreQueue.isEmpty()) {
                List<EventRiskScore> scoreBatch = new ArrayList<>();
                for(int i = 0; i < riskScoreUpdateBatchSize; i++) {
                    EventRiskScore score = scoreQueue.poll();
                    // A null poll means the queue ran empty, which ends the batch early.
                    if (score == null) {
                        LOG.debug("Reached the end of risk score queue.");
                        break;
                    }
                    scoreBatch.add(score);
                }
                LOG.debug("Polled batch [{}] of scores.", scoreBatch.size());
                // An exception escaping this runnable cancels every later run of the fixed-delay
                // task, so it is caught here and processing resumes on the next run.
                try {
                    calculator.calculateSetScores(scoreBatch);
                } catch (RuntimeException e) {
                    LOG.error("Error while calculating batch [{}] of risk scores.", scoreBatch.size(), e);
                    // The failed batch's scores were already polled and are not put back; the rest
                    // of the queue waits for the next run.
                    break;
                }
            }
            LOG.debug("Risk score queue is empty. Will attempt to poll again in [{}] seconds.", updateInterval.toSeconds());
        };
        // With an initial delay of 0 the first drain starts at once; the delay counts from the end
        // of each run, so runs never overlap.
        scheduledTask = scheduler.scheduleWithFixedDelay(runnable, 0, updateInterval.toSeconds(), TimeUnit.SECONDS);
        LOG.debug("Asset risk score processor initialization complete.");
    }


    /**
     * Adds one queue entry and one meter mark per asset, all with the same raw score.
     */
    public void saveRiskScoreForAssets(Set<String> associatedAssets, double rawRiskScore) {
        associatedAssets.forEach(a -> {
            incomingScoresMeter.mark();
            scoreQueue.add(new EventRiskScore(a, rawRiskScore));
        });
    }

    @Override
    protected void shutDown() throws Exception {
        // Relies on the scheduled task emptying the queue while this waits, then cancels it.
        waitForEmptyQueue();

        if (scheduledTask != null) {
            // cancel(false) does not interrupt a drain that is already running, so its current
            // batch can finish.
            scheduledTask.cancel(false);
        }
    }

    private void waitForEmptyQueue() {
        LOG.debug("Waiting until queued asset scores drain to MongoDB.");
        final Callable<Boolean> checkForEmptyQueue = () -> {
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
}
