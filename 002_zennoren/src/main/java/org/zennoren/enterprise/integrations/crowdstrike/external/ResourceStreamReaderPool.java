package org.zennoren.enterprise.integrations.crowdstrike.external;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.zennoren.enterprise.integrations.crowdstrike.AppIdFactory;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeCheckpoints;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeExecutorFactory;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeResourceCheckpoints;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeTransport;
import org.graylog2.inputs.persistence.InputStatusRecord;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.security.encryption.EncryptedValueService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ResourceStreamReaderPool is responsible for managing the lifetimes of the individual
 * ResourceStreamReaders, each of which reads from a single data stream. It is also responsible
 * for handling checkpointing of multiple data stream offsets in a single checkpoint.
 */
public class ResourceStreamReaderPool {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceStreamReaderPool.class);

    public interface Factory {
        ResourceStreamReaderPool create(MessageInput input, InputFailureRecorder failureRecorder, CrowdStrikeTransport transport);
    }

    /**
     * Marker offset for feeds with no stored position. Line 149 uses the same value for new
     * streams and migration uses it for feeds that have no legacy time.
     */
    static final long DEFAULT_OFFSET = Long.MAX_VALUE;

    private ScheduledExecutorService streamReaderExecutor;
    private ScheduledExecutorService checkpointExecutor;

    private final ResourceStreamReader.Factory resourceReaderFactory;
    private final InputStatusService inputStatusService;
    private final CrowdStrikeClientFactory clientFactory;
    private final InputFailureRecorder failureRecorder;
    private final MessageInput input;
    private CrowdStrikeClient client;
    private final CrowdStrikeTransport transport;
    private final EncryptedValueService encryptedValueService;
    /**
     * CheckpointTask iterates this set on the checkpoint thread. In initialize() every reader is
     * added before that executor is scheduled.
     */
    private final HashSet<ResourceStreamReader> streamReaders;

    // Retrieved from checkpoint during initialization
    String appId;

    @Inject
    public ResourceStreamReaderPool(ResourceStreamReader.Factory resourceReaderFactory,
                                    InputStatusService inputStatusService,
                                    CrowdStrikeClientFactory clientFactory,
                                    EncryptedValueService encryptedValueService,
                                    @Assisted InputFailureRecorder failureRecorder,
                                    @Assisted MessageInput input,
                                    @Assisted CrowdStrikeTransport transport) {

        this.resourceReaderFactory = resourceReaderFactory;
        this.inputStatusService = inputStatusService;
        this.clientFactory = clientFactory;
        this.encryptedValueService = encryptedValueService;
        this.failureRecorder = failureRecorder;
        this.input = input;
        this.transport = transport;
        this.streamReaders = new HashSet<>();
    }

    /**
     * Initialize the pool. This involves the following steps:
     *
     * 1. Create a new {@link CrowdStrikeClient} for use fetching credentials and continuous feeds
     * 2. Read checkpoint from record set.
     * 3. Fetch the {@link FeedResource} and use it to initialize the ResourceStreamReaders
     * 4. Fetch resource offsets from the checkpoint and use it to initialize the ResourceStreamReaders.
     * 5. Initialize the checkpointing executor to persist checkpoints at set interval.
     */
    public void initialize() throws MisfireException {

        LOG.debug("Initializing pool.");

        //1. Create a new client.
        final String clientId = input.getConfiguration().getString("client_id");
        final String clientSecret = encryptedValueService.decrypt(
                input.getConfiguration().getEncryptedValue("client_secret")
        );
        final String clientBaseUrl = input.getConfiguration().getString("api_base_url");

        try {
            // Creation errors are recorded on the input and then rethrown, so initialization
            // stops at this point.
            client = clientFactory.create(clientId, clientSecret, clientBaseUrl, true, failureRecorder);
        } catch (final Exception e) {
            LOG.error("CrowdStrike Client count not be acquired. [{}]", e.toString());
            failureRecorder.setFailing(getClass(), "Unable to create CrowdStrike client.", e);
            throw new MisfireException("Unable to create CrowdStrike client.", e);
        }

        // Migrate legacy checkpoint if necessary
        migrateLegacyCheckpoint();

        //2. Read checkpoint.
        final Optional<CrowdStrikeResourceCheckpoints> oStatus = inputStatusService.get(input.getId())
                .map(InputStatusRecord::inputStateData)
                .map(CrowdStrikeResourceCheckpoints.class::cast)
                .stream().findFirst();

        Map<String, Long> offsets = new HashMap<>();

        if (oStatus.isPresent()) {

            final CrowdStrikeResourceCheckpoints status = oStatus.get();

            // Reusing the stored appId keeps the same identifier across restarts. A new one is
            // generated only when no checkpoint exists.
            this.appId = status.appId();
            //4. Collect the offsets that we already have for the resources from the checkpoint.
            offsets = status.datafeedResourceOffsets();

        } else {
            this.appId = AppIdFactory.create();
        }

        //3. Fetch resources from Crowdstrike.
        final List<FeedResource> feedResources = client.fetchFeedResources(appId);

        // Null means retrieval failed. An empty list is accepted and simply starts no readers.
        if (feedResources == null) {
            throw new MisfireException("Failed to retrieve feed resources from CrowdStrike. Please verify that the" +
                    " specified credentials are still valid and try again.");
        }

        //5. Set up streamreader and start streaming each resource.
        streamReaderExecutor = CrowdStrikeExecutorFactory.buildExecutor("crowdstrike-stream-reader");

        for (final FeedResource r : feedResources) {
            // Offsets are keyed by data feed URL. Feeds in the checkpoint that are no longer
            // returned get no reader, so the next checkpoint drops them.
            Long offset = offsets.get(r.dataFeedURL());
            if (offset == null) {
                LOG.info("New stream detected. Starting to read from beginning of stream.");

                offset = Long.MAX_VALUE;
            }

            addStreamReader(r, offset);
        }

        //6. Set up checkpointer
        checkpointExecutor = CrowdStrikeExecutorFactory.buildExecutor("crowdstrike-checkpointer");
        // This defaults to 30 seconds. The zero initial delay below writes a checkpoint right
        // after startup, and fixed delay keeps runs from overlapping.
        final int checkpointInterval = input.getConfiguration().getInt("checkpoint_interval_seconds", 30);

        checkpointExecutor.scheduleWithFixedDelay(new CheckpointTask(), 0L, checkpointInterval, TimeUnit.SECONDS);

        LOG.debug("Completed pool initialization.");

    }

    /**
     * Adds a streamReader and implicitly adds the streamReader to the Pool. The StreamReader is run on the StreamReader
     * Executor.
     *
     * @param resource Data feed URI to connect to.
     * @param offset Time position from which to start reading.
     */
    public void addStreamReader(final FeedResource resource, final Long offset) {

        LOG.debug("Initializing stream reader for [{}] with offset [{}].", resource.dataFeedURL(), offset);

        final ResourceStreamReader reader = resourceReaderFactory.create(
                                                    input,
                                                    transport,
                                                    failureRecorder,
                                                    client,
                                                    resource,
                                                    offset,
                                                    appId);
        streamReaders.add(reader);
        // The reader runs immediately, then 5 seconds after each run ends. Per
        // ScheduledExecutorService, an exception thrown by a run suppresses all later runs of that
        // reader.
        streamReaderExecutor.scheduleWithFixedDelay(reader,
                0L,
                5L,
                TimeUnit.SECONDS);

        LOG.debug("Finished initializing reader.");
    }

    /**
     * Runnable responsible for checkpointing offsets of the currently active {@link ResourceStreamReader} objects.
     */
    class CheckpointTask implements Runnable {

        @Override
        public void run() {

            // Collectors.toMap throws IllegalStateException on duplicate keys, so two readers with
            // the same data feed URL make this checkpoint throw.
            final Map<String, Long> checkpointMap = streamReaders.stream()
                    .map(reader -> new ImmutablePair<>(reader.dataFeedURL(), reader.getOffset()))
                    .collect(Collectors.toMap(Pair::getKey, Pair::getValue));

            // This replaces the whole record for the input, so the stored feeds are exactly the
            // current readers.
            inputStatusService.save(InputStatusRecord.builder()
                    .inputId(input.getId())
                    .inputStateData(CrowdStrikeResourceCheckpoints.builder()
                            .appId(appId)
                            .datafeedResourceOffsets(checkpointMap)
                            .build())
                    .build());
        }
    }

    /**
     * Handles shutdown of the pool. Sets shutdown flags on readers, triggers flushing of the checkpointing queue,
     * and shuts down reader and checkpoint Executors.
     */
    public void shutdown() {

        streamReaders.forEach(ResourceStreamReader::setShutdownRequested);

        // The final checkpoint is queued before the executor is shut down, so it is still accepted
        // and executed.
        checkpointExecutor.submit(new CheckpointTask());

        // Shutdown streamreader first so in progress reads can finish.
        shutdownExecutor(streamReaderExecutor, "stream");
        // Each executor waits up to 60 seconds, so shutdown can take about two minutes in total.
        shutdownExecutor(checkpointExecutor, "checkpoint");
    }

    private void shutdownExecutor(final ScheduledExecutorService executor, final String name) {

        executor.shutdown();

        try {
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                LOG.warn("Timed out while waiting for 60 seconds for [{}] executor shutdown. Forcing shutdown now.", name);
                // shutdownNow interrupts running tasks and discards queued ones.
                executor.shutdownNow();
            }

        } catch (final InterruptedException e) {
            LOG.warn("Interrupted during awaitTermination of [{}] executor.", name, e);
            // This restores the interrupt flag for the caller. In this path the executor is not
            // forced down.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Handle migration of Legacy checkpoints, if necessary.
     */
    private void migrateLegacyCheckpoint() throws MisfireException {

        final Optional<InputStatusRecord> inputStatusRecord = inputStatusService.get(input.getId());

        // An input has a single status record, so at most one of these two filters matches.
        final Optional<InputStatusRecord> currentCheckpoint = inputStatusRecord.filter(c -> c.inputStateData().type().equals("crowdStrike_resource_stream_checkpoint"));

        final Optional<InputStatusRecord> legacyCheckpoint = inputStatusRecord.filter(c -> c.inputStateData().type().equals("crowdStrike_logs_checkpoint"));

        // An existing resource checkpoint is left untouched. Migration happens only when none
        // exists.
        if (currentCheckpoint.isEmpty()) {
            LOG.info("No resource checkpoints exist. Checking for legacy checkpoints...");

            if (legacyCheckpoint.isPresent()) {
                LOG.info("Attempting to migrate legacy CrowdStrike checkpoints...");

                final CrowdStrikeCheckpoints checkpoint = (CrowdStrikeCheckpoints) legacyCheckpoint.get().inputStateData();

                // Migration saves this new appId, and initialize() then reads it back from the
                // stored record.
                final String appId = AppIdFactory.create();

                final List<FeedResource> feedResources = client.fetchFeedResources(appId);

                if (feedResources == null) {
                    throw new MisfireException("Failed to retrieve feed resources from CrowdStrike. Please verify that the" +
                            " specified credentials are still valid and try again.");
                }

                final Map<String, Long> streamCheckpoints = new HashMap<>();

                // The single legacy event time goes to the first feed only. A null legacy time
                // becomes DEFAULT_OFFSET.
                if (!feedResources.isEmpty()) {
                    streamCheckpoints.put(feedResources.get(0).dataFeedURL(),
                                            checkpoint.crowdStrikeEventTime() == null ? DEFAULT_OFFSET : checkpoint.crowdStrikeEventTime());
                }

                // skip(1) keeps putAll from overwriting the first feed's legacy offset. Any other
                // feed starts at DEFAULT_OFFSET.
                streamCheckpoints.putAll(feedResources.stream().skip(1).collect(Collectors.toMap(FeedResource::dataFeedURL, resource -> DEFAULT_OFFSET)));

                inputStatusService.save(InputStatusRecord.builder()
                        .inputId(input.getId())
                        .inputStateData(CrowdStrikeResourceCheckpoints.builder()
                                .appId(appId)
                                .datafeedResourceOffsets(streamCheckpoints)
                                .build())
                        .build());

                LOG.info("Migrated legacy CrowdStrike checkpoints successfully. Using offset [{}] for [{}] resources.",
                        checkpoint.crowdStrikeEventTime(),
                        streamCheckpoints.keySet().size());

            } else {
                // Nothing is saved here, so initialize() creates a fresh appId.
                LOG.info("No legacy checkpoint exists. Starting to read logs from now().");
            }
        }
    }
}
