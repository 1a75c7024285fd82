/*
 * Runs the stream readers for every data feed resource visible to one input. initialize() builds
 * the client from the input's configuration, converts a legacy checkpoint if one is stored, and
 * restores the app id and per-URL offsets or creates a new app id. It then starts one reader per
 * resource and schedules a task that saves every reader's offset. Checkpoints store the app id
 * with a map from each data feed URL to its offset. initialize() must run before addStreamReader
 * and shutdown, because it creates the client and both executors they use.
 */
package org.zennoren.enterprise.integrations.crowdstrike.external;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceStreamReaderPool {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceStreamReaderPool.class);
    /**
     * Used for any resource with no stored offset, and for every resource after a fresh app id or
     * a migration.
     */
    static final long DEFAULT_OFFSET = Long.MAX_VALUE;

    /**
     * Both executors are created in initialize(), so they are null until it runs.
     */
    private ScheduledExecutorService streamReaderExecutor;
    private ScheduledExecutorService checkpointExecutor;

    private final ResourceStreamReader.Factory resourceReaderFactory;
    private final InputStatusService inputStatusService;
    private final CrowdStrikeClientFactory clientFactory;

    private final InputFailureRecorder failureRecorder;
    private final MessageInput input;
    /**
     * Assigned in initialize() and shared by all readers the pool creates.
     */
    private CrowdStrikeClient client;
    private final CrowdStrikeTransport transport;
    /**
     * Readers are added but never removed, so every checkpoint covers each reader started since
     * initialize().
     */
    private final HashSet<ResourceStreamReader> streamReaders;
    /**
     * Either restored from the stored checkpoint or newly created, then passed to each reader and
     * written into every checkpoint.
     */
    String appId;

    @Inject
    public ResourceStreamReaderPool(ResourceStreamReader.Factory resourceReaderFactory,
                                    InputStatusService inputStatusService,
                                    CrowdStrikeClientFactory clientFactory,
                                    @Assisted InputFailureRecorder failureRecorder,
                                    @Assisted MessageInput input,
                                    @Assisted CrowdStrikeTransport transport) {
        this.resourceReaderFactory = resourceReaderFactory;
        this.inputStatusService = inputStatusService;
        this.clientFactory = clientFactory;
        this.failureRecorder = failureRecorder;
        this.input = input;
        this.transport = transport;

        this.streamReaders = new HashSet<>();
    }

    public void initialize() throws MisfireException {
        LOG.debug("Initializing pool.");

        // Get client
        final String clientId = input.getConfiguration().getString("client_id");
        final String clientSecret = input.getConfiguration().getString("client_secret");
        final String clientBaseUrl = input.getConfiguration().getString("api_base_url");
        try {
            // On failure the error is recorded on the input and rethrown as a MisfireException, so
            // initialize() stops before any reader or checkpoint task starts.
            client = clientFactory.create(clientId, clientSecret, clientBaseUrl, true, failureRecorder);
        } catch (Exception e) {
            LOG.error("CrowdStrike Client count not be acquired. [{}]", e.toString());
            failureRecorder.setFailing(getClass(), "Unable to create CrowdStrike client.", e);
            throw new MisfireException("Unable to create CrowdStrike client.", e);
        }

        //migrate legacy checkpoint to latest checkpoint format if needed
        migrateLegacyCheckpoint();

        // Check for existing checkpoints
        final Optional<CrowdStrikeResourceCheckpoints> oStatus = inputStatusService.get(input.getId())
                .map(InputStatusRecord::inputStateData)
                .map(CrowdStrikeResourceCheckpoints.class::cast)
                .stream().findFirst();

        // Get stream offset information if a checkpoint exists, otherwise create a new AppId
        Map<String, Long> offsets = new HashMap<>();
        // A stored record gives both the app id and the offsets keyed by data feed URL. Otherwise
        // a new app id is made and the map stays empty, so every resource starts at
        // DEFAULT_OFFSET.
        if (oStatus.isPresent()) {
            CrowdStrikeResourceCheckpoints status = oStatus.get();
            appId = status.appId();
            offsets = status.datafeedResourceOffsets();
        } else {
            appId = AppIdFactory.create();
        }

        // Get resources visible to input
        List<FeedResource> feedResources = client.fetchFeedResources(appId);

        // Initialize stream reader executor
        streamReaderExecutor = CrowdStrikeExecutorFactory.buildExecutor("crowdstrike-stream-reader");
        // Offsets are looked up by data feed URL. A stored URL the client no longer returns gets
        // no reader, so it drops out of the next checkpoint.
        for (FeedResource r : feedResources) {
            Long offset = offsets.get(r.dataFeedURL());
            if (offset == null) {
                LOG.info("New stream detected. Starting to read from beginning of stream.");
                offset = DEFAULT_OFFSET;
            }
            addStreamReader(r, offset);
        }

        // Set up checkpointing
        checkpointExecutor = CrowdStrikeExecutorFactory.buildExecutor("crowdstrike-checkpointer");
        // Defaults to 30 seconds when the input configuration has no value.
        int checkpointInterval = input.getConfiguration().getInt("checkpoint_interval_seconds", 30);
        // The initial delay of 0 saves a checkpoint right away, and each later save starts the
        // full interval after the previous one ends.
        checkpointExecutor.scheduleWithFixedDelay(new CheckpointTask(), 0, checkpointInterval, TimeUnit.SECONDS);
        LOG.debug("Completed pool initialization.");
    }

    /**
     * Needs the client and reader executor from initialize(). A reader restarts 5 seconds after
     * each run returns, whether it ended normally, failed, or skipped reading for lack of a token.
     */
    public void addStreamReader(FeedResource resource, Long offset) {
        LOG.debug("Initializing stream reader for [{}] with offset [{}].", resource.dataFeedURL(), offset);
        ResourceStreamReader reader = resourceReaderFactory.create(input, transport, failureRecorder, client, resource, offset, appId);
        //Add to set and submit to executor queue
        streamReaders.add(reader);
        streamReaderExecutor.scheduleWithFixedDelay(reader, 0, 5, TimeUnit.SECONDS);
        LOG.debug("Finished initializing reader.");
    }

    /**
     * Runs only when the stored record is of the legacy type and no current-format record exists.
     * It makes a new app id, gives the legacy event time to the first fetched resource and
     * DEFAULT_OFFSET to the rest, and saves that as a current checkpoint for initialize() to read
     * back. For example, resources A, B, C and legacy time T become {A: T, B: DEFAULT_OFFSET, C:
     * DEFAULT_OFFSET}. With no resources an empty map is saved.
     */
    private void migrateLegacyCheckpoint() {
        Optional<InputStatusRecord> inputStatusRecord = inputStatusService.get(input.getId());
        Optional<InputStatusRecord> currentCheckpoint = inputStatusRecord.filter(c -> c.inputStateData()
                .type().equals("crowdStrike_resource_stream_checkpoint"));
        Optional<InputStatusRecord> legacyCheckpoint = inputStatusRecord.filter(c -> c.inputStateData()
                .type().equals("crowdStrike_logs_checkpoint"));
        if (currentCheckpoint.isEmpty()) {
            LOG.info("No resource checkpoints exist. Checking for legacy checkpoints...");
            if (legacyCheckpoint.isPresent()) {
                LOG.info("Attempting to migrate legacy CrowdStrike checkpoints...");
                CrowdStrikeCheckpoints checkpoint = (CrowdStrikeCheckpoints) legacyCheckpoint.get().inputStateData();
                String appId = AppIdFactory.create();
                List<FeedResource> feedResources = client.fetchFeedResources(appId);
                Map<String, Long> streamCheckpoints = new HashMap<>();
                //apply the legacy checkpoint value to the first resource, if any exist
                if (!feedResources.isEmpty()) {
                    // A legacy checkpoint with no event time falls back to DEFAULT_OFFSET.
                    streamCheckpoints.put(feedResources.get(0).dataFeedURL(), checkpoint.crowdStrikeEventTime() == null ? DEFAULT_OFFSET : checkpoint.crowdStrikeEventTime());
                }
                // skip(1) keeps the first resource's legacy offset from being overwritten.
                // Collectors.toMap throws IllegalStateException if two remaining resources share a
                // data feed URL.
                streamCheckpoints.putAll(feedResources.stream()
                        .skip(1)
                        .collect(Collectors.toMap(FeedResource::dataFeedURL, resource -> DEFAULT_OFFSET)));
                inputStatusService.save(InputStatusRecord.builder()
                        .inputId(input.getId())
                        .inputStateData(CrowdStrikeResourceCheckpoints.builder()
                                .appId(appId)
                                .datafeedResourceOffsets(streamCheckpoints)
                                .build())
                        .build());
                LOG.info("Migrated legacy CrowdStrike checkpoints successfully. Using offset [{}] for [{}] resources.", checkpoint.crowdStrikeEventTime(), streamCheckpoints.keySet().size());
            } else {
                LOG.info("No legacy checkpoint exists. Starting to read logs from now().");
            }
        }
    }

    public interface Factory {
        ResourceStreamReaderPool create(MessageInput input, InputFailureRecorder failureRecorder, CrowdStrikeTransport transport);
    }

    /**
     * Takes a snapshot of every reader's offset and overwrites the whole status record with it.
     * Two readers with the same data feed URL would make Collectors.toMap throw.
     */
    class CheckpointTask implements Runnable {
        @Override
        public void run() {
            Map<String, Long> checkpointMap = streamReaders.stream()
                    .map(reader -> new ImmutablePair<>(reader.dataFeedURL(), reader.getOffset()))
                    .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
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
     * Readers are flagged first so they stop between lines. The final checkpoint is queued before
     * the checkpoint executor shuts down, so it still runs, but readers may still be moving their
     * offsets when it reads them.
     */
    public void shutdown() {
        streamReaders.forEach(ResourceStreamReader::setShutdownRequested);

        //checkpoint one final time before reader shutdown completes
        checkpointExecutor.submit(new CheckpointTask());

        // The stream executor is shut down first, waiting up to 60 seconds, before the checkpoint
        // executor is shut down.
        shutdownExecutor(streamReaderExecutor, "stream");
        shutdownExecutor(checkpointExecutor, "checkpoint");
    }

    /**
     * Shuts down the provided executor, waiting up to 60 seconds for termination before forcing it
     *
     * @param executor target executor to shutdown
     * @param name name of executor for log visibility
     */
    private void shutdownExecutor(ScheduledExecutorService executor, String name) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                LOG.warn("Timed out while waiting for 60 seconds for [{}] executor shutdown. Forcing shutdown now.", name);
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOG.warn("Interrupted during awaitTermination of [{}] executor.", name, e);
            // Keeps the interrupt flag set. If this happens while stopping the stream executor,
            // the later awaitTermination on the checkpoint executor throws at once and that
            // executor is left without a forced shutdown.
            Thread.currentThread().interrupt();
        }
    }
}
