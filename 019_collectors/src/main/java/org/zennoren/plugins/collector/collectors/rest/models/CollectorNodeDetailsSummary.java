/*
 * Immutable node details shaped for the REST API, with the same JSON keys, constraints and
 * optional parts as CollectorNodeDetails, deserialized by Jackson through create.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/** The node details of a collector as the REST API shows them. */
@AutoValue
public abstract class CollectorNodeDetailsSummary {
    /**
     * Required: AutoValue rejects null on every create, while non-null and at least one character
     * are enforced only where a Bean Validation validator runs.
     */
    @JsonProperty("operating_system")
    @NotNull
    @Size(min = 1)
    public abstract String operatingSystem();

    @JsonProperty("tags")
    @Nullable
    public abstract List<String> tags();

    @JsonProperty("ip")
    @Nullable
    public abstract String ip();

    @JsonProperty("metrics")
    @Nullable
    public abstract CollectorMetrics metrics();

    /**
     * Null when the collector sent no log_file_list; an empty list is kept as sent.
     */
    @JsonProperty("log_file_list")
    @Nullable
    public abstract List<CollectorLogFile> logFileList();

    /**
     * Taken from the JSON key status, though it carries the overall status, the message and the
     * per-backend statuses.
     */
    @JsonProperty("status")
    @Nullable
    public abstract CollectorStatusList statusList();

    @JsonCreator
    public static CollectorNodeDetailsSummary create(@JsonProperty("operating_system") String operatingSystem,
                                                     @JsonProperty("tags") @Nullable List<String> tags,
                                                     @JsonProperty("ip") @Nullable String ip,
                                                     @JsonProperty("metrics") @Nullable CollectorMetrics metrics,
                                                     @JsonProperty("log_file_list") @Nullable List<CollectorLogFile> logFileList,
                                                     @JsonProperty("status") @Nullable CollectorStatusList statusList) {
        return new AutoValue_CollectorNodeDetailsSummary(operatingSystem, tags, ip, metrics, logFileList, statusList);
    }
}
