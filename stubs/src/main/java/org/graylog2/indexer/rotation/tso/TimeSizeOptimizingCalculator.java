// Stand-in for the host server's index rotation: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.rotation.tso;

/** Shard sizing of the time/size optimizing rotation. */
public final class TimeSizeOptimizingCalculator {
    /** Maximum shard size when none is configured: 50 GiB. */
    public static final long FALLBACK_SHARD_SIZE_BYTES = 50L * 1024 * 1024 * 1024;

    private TimeSizeOptimizingCalculator() {
    }
}
