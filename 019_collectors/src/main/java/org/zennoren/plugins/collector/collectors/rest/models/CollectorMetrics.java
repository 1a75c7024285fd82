/*
 * Immutable host metrics a collector reports, deserialized by Jackson through create; every part
 * is optional and reads as null when absent.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

/** The host metrics a collector reports: disks over 75% full, CPU idle and one-minute load. */
@AutoValue
public abstract class CollectorMetrics {
    /**
     * Disk names are kept as plain strings, in whatever form the collector sends them.
     */
    @JsonProperty("disks_75")
    @Nullable
    public abstract List<String> disks75();

    /**
     * Boxed Float rather than float, so a missing reading stays null instead of becoming 0.
     */
    @JsonProperty("cpu_idle")
    @Nullable
    public abstract Float cpuIdle();

    @JsonProperty("load_1")
    @Nullable
    public abstract Float load1();

    @JsonCreator
    public static CollectorMetrics create(@JsonProperty("disks_75") @Nullable List<String> disks75,
                                          @JsonProperty("cpu_idle") @Nullable Float cpuIdle,
                                          @JsonProperty("load_1") @Nullable Float load1) {
        return new AutoValue_CollectorMetrics(disks75, cpuIdle, load1);
    }
}
