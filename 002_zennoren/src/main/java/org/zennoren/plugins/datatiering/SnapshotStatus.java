package org.zennoren.plugins.datatiering;

/**
 * A snapshot together with how far its creation has got.
 */
public interface SnapshotStatus extends Snapshot {

    ProgressInfo progressInfo();

    interface ProgressInfo {
        long totalSize();

        long processedSize();

        /**
         * Between 0 and 1.
         */
        double progress();
    }
}
