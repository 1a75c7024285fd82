package org.zennoren.enterprise.integrations.common;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.zennoren.enterprise.integrations.services.ExecutorFactory;
import org.graylog2.inputs.persistence.InputStateData;
import org.graylog2.inputs.persistence.InputStatusRecord;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls an integration's API on the integration's executor: each poll reads from the stored
 * checkpoint, hands each record to the input and stores the new checkpoint (a poll that reads several
 * log types stores it after each type read). A failed poll marks the input failing and is retried at
 * the next interval.
 */
public abstract class PollingTransport<C extends InputStateData> implements Transport {
    private static final Logger LOG = LoggerFactory.getLogger(PollingTransport.class);
    public static final String CK_POLLING_INTERVAL = "polling_interval";
    public static final int DEFAULT_POLLING_INTERVAL_MINUTES = 5;

    protected final Configuration configuration;
    private final ScheduledExecutorService executor;
    private final InputStatusService inputStatusService;
    private final Class<C> checkpointClass;
    private final boolean ownsExecutor;
    private ScheduledFuture<?> future;
    private volatile boolean pollFailed;

    protected PollingTransport(Configuration configuration, ScheduledExecutorService executor,
                               InputStatusService inputStatusService, Class<C> checkpointClass) {
        this.configuration = configuration;
        this.executor = executor;
        this.inputStatusService = inputStatusService;
        this.checkpointClass = checkpointClass;
        this.ownsExecutor = false;
    }

    /** For an integration that the module gives no executor: the transport runs its own thread. */
    protected PollingTransport(Configuration configuration, String threadNameFormat,
                               InputStatusService inputStatusService, Class<C> checkpointClass) {
        this.configuration = configuration;
        this.executor = ExecutorFactory.buildExecutor(threadNameFormat);
        this.inputStatusService = inputStatusService;
        this.checkpointClass = checkpointClass;
        this.ownsExecutor = true;
    }

    /** Reads what came after the checkpoint, hands it to the input and gives the new checkpoint. */
    protected abstract C poll(MessageInput input, C checkpoint) throws Exception;

    /** The checkpoint to start from when none is stored. */
    protected abstract C initialCheckpoint();

    @Override
    public void launch(MessageInput input) throws MisfireException {
        final long interval = Math.max(1, configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        future = executor.scheduleWithFixedDelay(() -> pollOnce(input), 0, interval, TimeUnit.MINUTES);
    }

    @Override
    public void stop() {
        if (future != null) {
            future.cancel(true);
        }
        if (ownsExecutor) {
            executor.shutdownNow();
        }
    }

    /**
     * One poll. The checkpoint is stored when the poll completes, and by the poll after each log type
     * read, so a failed poll is read again from the checkpoint last stored. A poll failure marks the
     * input failing until a later poll completes; failures the clients record themselves are left to them.
     */
    public void pollOnce(MessageInput input) {
        try {
            final C checkpoint = loadCheckpoint(input.getId());
            final C next = poll(input, checkpoint);
            if (next != null) {
                saveCheckpoint(input, next);
            }
            if (pollFailed && input.getFailureRecorder() != null) {
                input.getFailureRecorder().setRunning();
            }
            pollFailed = false;
        } catch (Exception e) {
            LOG.error("Polling failed for input {}", input.getId(), e);
            pollFailed = true;
            if (input.getFailureRecorder() != null) {
                input.getFailureRecorder().setFailing(getClass(), "Polling failed: " + e.getMessage(), e);
            }
        }
    }

    /** Stores the checkpoint that the input's next poll starts from. */
    protected void saveCheckpoint(MessageInput input, C checkpoint) {
        inputStatusService.save(InputStatusRecord.builder().inputId(input.getId()).inputStateData(checkpoint).build());
    }

    public C loadCheckpoint(String inputId) {
        return inputStatusService.get(inputId)
                .map(InputStatusRecord::inputStateData)
                .filter(checkpointClass::isInstance)
                .map(checkpointClass::cast)
                .orElseGet(this::initialCheckpoint);
    }

    /** The types that the comma-separated setting names, each by its name. */
    protected <T> List<T> selected(String key, T[] types, Function<T, String> name) {
        final List<String> names = Arrays.stream(configuration.getString(key, "").split(",")).map(String::trim).toList();
        return Arrays.stream(types).filter(type -> names.contains(name.apply(type))).toList();
    }

    protected static void emit(MessageInput input, String record) {
        input.processRawMessage(new RawMessage(record.getBytes(StandardCharsets.UTF_8)));
    }

    protected static ConfigurationRequest pollingRequest(ConfigurationField... fields) {
        final ConfigurationRequest request = new ConfigurationRequest();
        for (ConfigurationField field : fields) {
            request.addField(field);
        }
        request.addField(new NumberField(CK_POLLING_INTERVAL, "Polling interval (minutes)", DEFAULT_POLLING_INTERVAL_MINUTES,
                "How often to poll for new records.", ConfigurationField.Optional.OPTIONAL));
        return request;
    }
}
