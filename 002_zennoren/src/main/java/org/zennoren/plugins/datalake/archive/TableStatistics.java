package org.zennoren.plugins.datalake.archive;

import jakarta.annotation.Nullable;

import java.time.Instant;

/**
 * What a Data Lake table holds: the time span of its records and how many there are. An empty
 * table has no time span.
 */
public record TableStatistics(@Nullable Instant minTimestamp, @Nullable Instant maxTimestamp, long recordCount) {
}
