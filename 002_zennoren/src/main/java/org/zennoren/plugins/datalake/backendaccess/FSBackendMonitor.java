/*
 * Measures disk usage of a file-system backend's output path, publishes it as four gauges and
 * raises a notification when usage reaches the configured threshold. The gauges read atomic cached
 * values that only checkBackendSystem updates. They report zero until the first check, and after
 * that the figures of the most recently checked backend. The singleton is shared, so callers that
 * check several backends overwrite each other's values.
 */
package org.zennoren.plugins.datalake.backendaccess;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.AtomicDouble;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.zennoren.plugins.datalake.DataLakeNotificationService;
import org.zennoren.plugins.datalake.backend.FSBackendSettingsDTO;
import org.graylog2.plugin.Tools;
import org.graylog2.shared.metrics.MetricUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FSBackendMonitor {
    private static final Logger LOG = LoggerFactory.getLogger(FSBackendMonitor.class);
    private static final String METRIC_PREFIX = "org.zennoren.plugins.datalake.backend.local";

    private final DataLakeNotificationService notificationService;

    /**
     * Atomics let metric reporters read while a check writes. Each field is set on its own, so a
     * reader can see values mixed from two checks.
     */
    private final AtomicLong cachedTotalSpace = new AtomicLong();
    private final AtomicLong cachedUsableSpace = new AtomicLong();
    private final AtomicLong cachedUsedSpace = new AtomicLong();
    private final AtomicDouble cachedUsedPercentage = new AtomicDouble();

    @Inject
    public FSBackendMonitor(DataLakeNotificationService notificationService, MetricRegistry metricRegistry) {
        this.notificationService = notificationService;

        // register gauges for the cached values
        MetricUtils.getOrRegister(metricRegistry, MetricRegistry.name(METRIC_PREFIX, "total-space-bytes"), (Gauge<Long>) this::getCachedTotalSpace);
        MetricUtils.getOrRegister(metricRegistry, MetricRegistry.name(METRIC_PREFIX, "usable-space-bytes"), (Gauge<Long>) this::getCachedUsableSpace);
        MetricUtils.getOrRegister(metricRegistry, MetricRegistry.name(METRIC_PREFIX, "used-space-bytes"), (Gauge<Long>) this::getCachedUsedSpace);
        MetricUtils.getOrRegister(metricRegistry, MetricRegistry.name(METRIC_PREFIX, "usage-percentage"), (Gauge<Double>) this::getUsedPercentage);
    }

    public void checkBackendSystem(String title, FSBackendSettingsDTO fsBackendSettings) {
        LOG.debug("Checking backend system: {}", title);

        final var path = Path.of(fsBackendSettings.outputPath());

        try {
            // The file store of the output path is queried, so the figures describe the whole
            // volume that holds it, not the size of the directory.
            final FileStore fileStore = Files.getFileStore(path);
            final var totalSpace = fileStore.getTotalSpace();
            final var usableSpace = fileStore.getUsableSpace();
            final var usedSpace = totalSpace - usableSpace;
            // Usable space is what this process may write, so space it cannot use counts as used;
            // for example, total 100 GiB and usable 25 GiB give 75 GiB used.
            final var currentUsage = Tools.percentageOf(totalSpace, usedSpace);

            // update cached values for metrics
            cachedTotalSpace.set(totalSpace);
            cachedUsableSpace.set(usableSpace);
            cachedUsedSpace.set(totalSpace - usableSpace);
            cachedUsedPercentage.set(currentUsage);

            final var currentStateString = StringUtils.f("Backend: %s Disk Usage: %s/%s [%.2f%% utilized]",
                    title,
                    FileUtils.byteCountToDisplaySize(usedSpace),
                    FileUtils.byteCountToDisplaySize(totalSpace),
                    currentUsage
            );

            LOG.debug(currentStateString);

            // The warning also fires at equality, so a threshold of 75 with usage of 75 notifies.
            // It is sent on every check while usage stays at or above the threshold.
            if (fsBackendSettings.usageThreshold() <= currentUsage) {
                notificationService.fsBackendUsageThresholdWarning(currentStateString);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private long getCachedTotalSpace() {
        return cachedTotalSpace.get();
    }

    private long getCachedUsableSpace() {
        return cachedUsableSpace.get();
    }

    private long getCachedUsedSpace() {
        return cachedUsedSpace.get();
    }

    private double getUsedPercentage() {
        return cachedUsedPercentage.get();
    }
}
