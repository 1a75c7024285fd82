package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import com.codahale.metrics.DefaultSettableGauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.zennoren.events.processor.EventDefinition;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.rcf.DetectorService;

/**
 * Timers of the steps of a detector run (aggregation, state load, process, state save) and the
 * number of stored state files, named after the event definition.
 */
public class NativeAnomalyMetrics {
    private final MetricRegistry metricRegistry;
    private final FileService fileService;
    private final String prefix;

    @Inject
    public NativeAnomalyMetrics(@Assisted EventDefinition eventDefinition,
                                MetricRegistry metricRegistry,
                                FileService fileService) {
        this.metricRegistry = metricRegistry;
        this.fileService = fileService;
        this.prefix = MetricRegistry.name(NativeAnomalyMetrics.class, eventDefinition.id());
    }

    /**
     * Runs the step and records its duration under the step's name, also when it throws.
     */
    public <T, E extends Exception> T time(String step, TimedStep<T, E> timedStep) throws E {
        final Timer timer = metricRegistry.timer(MetricRegistry.name(prefix, step));
        try (Timer.Context ignored = timer.time()) {
            return timedStep.run();
        }
    }

    /**
     * Counts the state files stored for the detector config; nothing without a config id.
     */
    @SuppressWarnings("unchecked")
    public void publishStorageMetrics(String detectorConfigId) {
        if (detectorConfigId == null) {
            return;
        }
        final Map<String, Object> metadata = new HashMap<>();
        metadata.put("content_type", DetectorService.CONTENT_TYPE_DETECTOR_STATE);
        metadata.put(DetectorService.METADATA_CONFIG_ID, detectorConfigId);
        long count = 0;
        for (String ignored : fileService.findAllWithMetadata(metadata)) {
            count++;
        }
        final DefaultSettableGauge<Long> gauge = metricRegistry.gauge(MetricRegistry.name(prefix, "stateFiles"),
                () -> new DefaultSettableGauge<>(0L));
        gauge.setValue(count);
    }

    @FunctionalInterface
    public interface TimedStep<T, E extends Exception> {
        T run() throws E;
    }

    public interface Factory {
        NativeAnomalyMetrics create(EventDefinition eventDefinition);
    }
}
