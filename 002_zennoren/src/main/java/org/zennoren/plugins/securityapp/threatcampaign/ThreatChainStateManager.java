/*
 * Tracks which sigma rules were seen within the expiration interval and derives threat chain
 * progress from that. Each sighting goes straight into an in-memory cache keyed by rule ID and
 * onto a queue. A scheduled task drains that queue in batches into a MongoDB collection,
 * broadcasts each batch, then expires old entries from both cache and collection. Chain state is
 * built on demand by joining the lookup tables' rule lists with the cache keys. When disabled,
 * startUp neither loads the cache nor schedules the task, and recording returns no states.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import com.codahale.metrics.MetricRegistry;
import com.github.joschi.jadconfig.util.Duration;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicates;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.threatcampaign.model.SeenRule;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.Tools;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ThreatChainStateManager extends AbstractIdleService {

    private static final Logger LOG = LoggerFactory.getLogger(ThreatChainStateManager.class);
    private static final String METRIC_QUEUE_SIZE = "size";

    private static final String SEEN_THREAT_RULES_COLLECTION = "threat_rules_seen";

    private final MongoCollection<SeenRule> seenRulesCollection;
    private final ClusterEventBus clusterEventBus;
    private final Duration expirationInterval;
    /**
     * Write-behind queue, filled by recordEventGetStates and emptied by the periodic task.
     */
    private final ConcurrentLinkedQueue<RuleSeenCacheEntry> eventSeenDBUpdateQueue;
    /**
     * Latest sighting per rule ID; its key set is what counts as seen when chain states are built.
     */
    private final Map<String, RuleSeenCacheEntry> ruleSeenCache;

    private final ThreatLookupService lookupService;

    private final ScheduledExecutorService scheduler;
    private final MetricRegistry metricRegistry;
    private final boolean enabled;
    private final Duration updateInterval;
    private final Integer updateBatchSize;

    /**
     * Calls the check once a second until it returns true, and gives up with RetryException after
     * 60 seconds.
     */
    final Retryer<Boolean> queueDrainRetryer = RetryerBuilder.<Boolean>newBuilder()
            .retryIfResult(Predicates.not(Predicates.equalTo(true)))
            .withWaitStrategy(WaitStrategies.fixedWait(1, TimeUnit.SECONDS))
            .withStopStrategy(StopStrategies.stopAfterDelay(60, TimeUnit.SECONDS))
            .build();

    @Inject
    public ThreatChainStateManager(MongoCollections mongoCollections,
                                   ClusterEventBus clusterEventBus,
                                   EventBus eventBus,
                                   ThreatLookupService lookupService,
                                   @Named("daemonScheduler") ScheduledExecutorService scheduler,
                                   MetricRegistry metricRegistry,
                                   @Named("threat_campaign_enable_campaign_amplification") boolean enabled,
                                   @Named("threat_campaign_update_interval") Duration updateInterval,
                                   @Named("threat_campaign_update_batch_size") Integer updateBatchSize,
                                   @Named("threat_campaign_expiration_interval") Duration expirationInterval) {
        this.seenRulesCollection = mongoCollections.collection(SEEN_THREAT_RULES_COLLECTION, SeenRule.class);
        this.clusterEventBus = clusterEventBus;
        // Registering here lets handleSeenRulesUpdated receive SeenRulesUpdated events.
        eventBus.register(this);
        this.expirationInterval = expirationInterval;

        // The unique index keeps one document per rule, which the upserts in bulkSetEventsSeen
        // rely on; it is created even when the feature is disabled.
        this.seenRulesCollection.createIndex(Indexes.ascending("sigma_rule_id"), new IndexOptions().unique(true));

        this.lookupService = lookupService;
        this.scheduler = scheduler;
        this.metricRegistry = metricRegistry;
        this.enabled = enabled;
        this.updateInterval = updateInterval;
        this.updateBatchSize = updateBatchSize;
        this.eventSeenDBUpdateQueue = new ConcurrentLinkedQueue<>();

        this.ruleSeenCache = new ConcurrentHashMap<>();
    }

    @Override
    protected void startUp() {
        LOG.debug("Initializing threat campaign persistence processing queue.");
        if (!enabled) {
            LOG.info("Threat campaign update is disabled.");
            return;
        }
        // Seeds the cache from persisted sightings so rules seen before a restart still count;
        // try-with-resources closes the stream.
        try (Stream<SeenRule> stream = MongoUtils.stream(seenRulesCollection.find())) {
            stream.forEach(r -> ruleSeenCache.put(r.sigmaRuleId(), new RuleSeenCacheEntry(r.sigmaRuleId(), r.seenAt())));
        }
        // Runs at once, then updateInterval seconds after each run ends; a zero-second interval
        // makes scheduleWithFixedDelay throw IllegalArgumentException.
        this.scheduler.scheduleWithFixedDelay(periodicUpdateTask(), 0, updateInterval.toSeconds(), TimeUnit.SECONDS);
        LOG.debug("Threat campaign persistence processing queue initialization complete.");
    }

    /**
     * Each run keeps draining until the queue is empty, including entries added while it runs,
     * then expires stale sightings.
     */
    private Runnable periodicUpdateTask() {
        return () -> {

            while (!eventSeenDBUpdateQueue.isEmpty()) {
                var batch = new ArrayList<RuleSeenCacheEntry>();
                // Takes up to updateBatchSize entries, so 250 queued with a batch size of 100
                // yields batches of 100, 100 and 50.
                for (int i = 0; i < updateBatchSize; i++) {
                    final RuleSeenCacheEntry ruleSeenCacheEntry = eventSeenDBUpdateQueue.poll();
                    if (ruleSeenCacheEntry == null) {
                        LOG.debug("Reached the end of rules seen queue.");
                        break;
                    }
                    batch.add(ruleSeenCacheEntry);
                }
                LOG.debug("Polled batch [{}] of rules seen.", batch.size());

                // A failed bulk write is only logged inside bulkSetEventsSeen, so the batch is
                // still merged and broadcast and its entries are not requeued.
                bulkSetEventsSeen(batch);
                // The merge keeps the later sighting, so an older queued entry never overwrites a
                // newer one recorded meanwhile; on equal times the batch entry wins.
                batch.forEach(r -> ruleSeenCache.merge(r.sigmaRuleId(), r, (a, b) -> b.seenAt().isBefore(a.seenAt()) ? a : b));
                clusterEventBus.post(new SeenRulesUpdated(batch));
            }

            LOG.trace("Queue empty. Will attempt to poll again in [{}] seconds.", updateInterval.toSeconds());

            // The cutoff is now minus the expiration interval, and cache entries and documents
            // seen strictly before it are removed. Between runs, older sightings still count
            // toward chains.
            final DateTime expirationTime = Tools.nowUTC().minusSeconds((int) expirationInterval.toSeconds());
            ruleSeenCache.entrySet().removeIf(entry -> entry.getValue().seenAt().isBefore(expirationTime));
            seenRulesCollection.deleteMany(Filters.lt("seen_at", expirationTime));
        };
    }

    /**
     * Enqueues seen event information. Returns threat campaigns relevant to the sigmaRuleId.
     */
    public List<ThreatChainState> recordEventGetStates(String sigmaRuleId) {
        // When disabled, nothing is queued or cached.
        if (!enabled) {
            return Collections.emptyList();
        }

        // The cache is updated before states are built, so the returned states already count this
        // rule as seen in any chain listing it; the put overwrites any earlier time.
        final RuleSeenCacheEntry seen = new RuleSeenCacheEntry(sigmaRuleId, Tools.nowUTC());
        eventSeenDBUpdateQueue.add(seen);
        ruleSeenCache.put(sigmaRuleId, seen);
        return getStatesForRule(sigmaRuleId);
    }

    /**
     * @param sigmaRuleId A Sigma Rule ID
     * @return The state representing the most complete detection chain proportionally that the given rule is a part of
     */
    public Optional<ThreatChainState> getMaxSeenChainForRule(String sigmaRuleId) {
        // Picks the chain with the highest seen-to-total ratio, so 2 of 3 (0.67) beats 1 of 4
        // (0.25). Empty when no chain lists the rule or the lookups are missing. Math.max keeps a
        // chain with no rules at 0 rather than dividing by zero.
        return getStatesForRule(sigmaRuleId)
                .stream()
                .max(Comparator.comparingDouble(state -> (double) state.rulesSeen().size() / Math.max(state.allRules().size(), 1)));
    }

    /**
     * Membership only: true when both lookups exist and the rule maps to at least one chain, seen
     * or not.
     */
    public boolean rulePartOfChain(String sigmaRuleId) {
        if (!lookupService.lookupsPresent()) {
            return false;
        }
        return !lookupService.lookupChainsForRule(sigmaRuleId).isEmpty();
    }

    /**
     * For a given rule id, get the campaign states
     */
    private List<ThreatChainState> getStatesForRule(String sigmaRuleId) {
        // Without both lookup tables no state can be built, so every caller gets an empty result.
        if (!lookupService.lookupsPresent()) {
            LOG.debug("Required core lookups [{}] or [{}] are not present, so threat calculation cannot be performed",
                    ThreatLookupService.RULES_CHAINS_LUT, ThreatLookupService.CHAINS_RULES_LUT);
            return Collections.emptyList();
        }

        final Set<String> chainsForRuleId = lookupService.lookupChainsForRule(sigmaRuleId);

        return chainsForRuleId.stream()
                .map(chainId -> {
                    // The chain's rule set becomes a list in the set's iteration order, and
                    // allRules keeps that order.
                    final List<String> allRulesForCurrentChain = lookupService.lookupRulesForChain(chainId).stream().toList();
                    // Seen rules are the cached rule IDs that belong to this chain, so a chain
                    // with none seen still yields a state with an empty rulesSeen.
                    final List<String> rulesSeen = ruleSeenCache.keySet().stream().filter(allRulesForCurrentChain::contains).distinct().toList();
                    return new ThreatChainState(chainId, rulesSeen, allRulesForCurrentChain);
                })
                .toList();
    }

    /**
     * Turns a batch into one upsert per rule ID, keeping that rule's latest time. Sightings r1 at
     * t1 and t2 plus r2 at t1 give two updates, with r1 set to t2. Failures are logged rather than
     * thrown.
     */
    private void bulkSetEventsSeen(List<RuleSeenCacheEntry> batch) {
        if (batch.isEmpty()) {
            return;
        }

        final List<UpdateOneModel<SeenRule>> updates = batch.stream()
                .collect(Collectors.groupingBy(
                        RuleSeenCacheEntry::sigmaRuleId,
                        Collectors.maxBy(Comparator.comparing(RuleSeenCacheEntry::seenAt))
                ))
                .values()
                .stream()
                .flatMap(Optional::stream)
                .map(r -> {
                    // With upsert, a document is inserted when none exists for the rule; otherwise
                    // its fields are overwritten through $set.
                    Bson match = Filters.eq("sigma_rule_id", r.sigmaRuleId());
                    Bson set = new Document("$set", new SeenRule(null, r.sigmaRuleId(), r.seenAt()));
                    return new UpdateOneModel<SeenRule>(match, set, new UpdateOptions().upsert(true));
                })
                .toList();

        try {
            seenRulesCollection.bulkWrite(updates);
        } catch (Exception e) {
            LOG.error("Failed to bulk write [{}] seen rules.", updates.size(), e);
        }
    }

    /**
     * Subscribed on the event bus registered in the constructor; merging the same batch again
     * leaves the cache unchanged.
     */
    @Subscribe
    public void handleSeenRulesUpdated(SeenRulesUpdated updated) {
        // A sighting from the event replaces the cached entry for that rule unless the cached one is newer.
        updated.rules().forEach(r -> ruleSeenCache.merge(r.sigmaRuleId(), r, (a, b) -> b.seenAt().isBefore(a.seenAt()) ? a : b));
    }

    @Override
    protected void shutDown() {
        // The metric name is removed even when disabled; a disabled manager has no queue to wait
        // on.
        metricRegistry.remove(queueSizeMetricName());
        if (!enabled) {
            return;
        }

        waitForEmptyQueue();

    }

    /**
     * Blocks until the scheduled task has emptied the queue or 60 seconds pass, and this method
     * leaves any entries still queued then unwritten. An exception from the check ends the wait
     * with an error log.
     */
    private void waitForEmptyQueue() {
        LOG.debug("Waiting until queued threat events seen drain to MongoDB.");
        final Callable<Boolean> checkForEmptyQueue = () -> {
            if (eventSeenDBUpdateQueue.isEmpty()) {
                return true;
            }
            LOG.debug("Waiting for queue to drain to MongoDB [{}]", eventSeenDBUpdateQueue.size());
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
        LOG.debug("Events have successfully drained to MongoDB.");

    }

    /**
     * The name joins this class's name with size.
     */
    private String queueSizeMetricName() {
        return MetricRegistry.name(this.getClass(), METRIC_QUEUE_SIZE);
    }

}
