package org.zennoren.plugins.datalake.archive;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Time helpers of the Data Lake maintenance jobs.
 */
public final class ArchiveUtils {
    private ArchiveUtils() {
    }

    /**
     * The start of the hour before the one the instant is in; 12:34 gives 11:00. Data of the
     * current and the previous hour may still be committed (the commit interval is at most one
     * hour), so maintenance stops there.
     */
    public static Instant toPreviousHour(Instant instant) {
        return instant.truncatedTo(ChronoUnit.HOURS).minus(1, ChronoUnit.HOURS);
    }
}
