/*
 * Chooses how many Iceberg file groups may be rewritten at once, preferring a positive configured
 * value and otherwise deriving one from the JVM's free heap.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.github.joschi.jadconfig.util.SizeUnit;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcebergActionRunnerAdvisor {
    private static final Logger LOG = LoggerFactory.getLogger(IcebergActionRunnerAdvisor.class);

    public static int getMaxConcurrentFileGroupRewrites(Optional<Integer> configuredMaxConcurrentFileGroups) {
        // A positive configured value is used as is, while zero, a negative value or no value at
        // all falls back to the heap-based estimate.
        int maxConcurrentFileGroupRewrites = configuredMaxConcurrentFileGroups.map(maxConcurrentFileGroups -> {
            if (maxConcurrentFileGroups > 0) {
                LOG.debug("Using configured max concurrent file group rewrites: {}", configuredMaxConcurrentFileGroups);
                return maxConcurrentFileGroups;
            }

            LOG.debug("Value lower than zero configured, calculating max concurrent file group rewrites");
            return determineMaxConcurrentFileGroupRewrites();
        }).orElse(determineMaxConcurrentFileGroupRewrites());

        LOG.debug("Allowing max concurrent file group rewrites: {}", maxConcurrentFileGroupRewrites);

        return maxConcurrentFileGroupRewrites;
    }

    private static long getAvailableHeapMemory() {
        final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        final MemoryUsage heapUsage = memoryMXBean.getHeapMemoryUsage();
        // Free heap is taken as max minus used. MemoryUsage.getMax() returns -1 when no maximum is
        // defined, which makes this negative and selects the lowest tier.
        return heapUsage.getMax() - heapUsage.getUsed();
    }

    private static int determineMaxConcurrentFileGroupRewrites() {
        final long availableHeapInGB = SizeUnit.GIGABYTES.convert(getAvailableHeapMemory(), SizeUnit.BYTES);
        LOG.debug("Available heap memory {} GB", availableHeapInGB);
        // Tiers by whole gigabytes, where 6 or more gives 5, 5 gives 4, 4 gives 3 and anything
        // below 4 gives 1, so 2 is never chosen. For example, 4 GB free yields 3 concurrent
        // rewrites.
        if (availableHeapInGB >= 6) {
            return 5;
        } else if (availableHeapInGB >= 5) {
            return 4;
        } else if (availableHeapInGB >= 4) {
            return 3;
        } else {
            return 1;
        }
    }
}
