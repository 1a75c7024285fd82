/*
 * Immutable node details a collector reports, deserialized by Jackson through create. Only
 * operatingSystem is required: AutoValue rejects a null there on every create, while the non-null
 * and minimum-length-one constraints take effect only where a Bean Validation validator checks the
 * object.
 */
package org.zennoren.plugins.collector.collectors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.zennoren.plugins.collector.collectors.rest.models.CollectorLogFile;
import org.zennoren.plugins.collector.collectors.rest.models.CollectorMetrics;
import org.zennoren.plugins.collector.collectors.rest.models.CollectorStatusList;

/** What a collector reports about its node: operating system, tags, address, metrics, log files and status. */
@AutoValue
public abstract class CollectorNodeDetails {
    /**
     * An empty string passes create and fails only under validation, because Size(min = 1) is not
     * checked at construction.
     */
    @JsonProperty("operating_system")
    @NotNull
    @Size(min = 1)
    public abstract String operatingSystem();

    @JsonProperty("tags")
    @Nullable
    public abstract List<String> tags();

    /**
     * Free-form text; no address format is checked here.
     */
    @JsonProperty("ip")
    @Nullable
    public abstract String ip();

    @JsonProperty("metrics")
    @Nullable
    public abstract CollectorMetrics metrics();

    @JsonProperty("log_file_list")
    @Nullable
    public abstract List<CollectorLogFile> logFileList();

    /**
     * Read from the JSON key status, yet it holds a whole status list: the overall status and
     * message plus one status per backend name.
     */
    @JsonProperty("status")
    @Nullable
    public abstract CollectorStatusList statusList();

    @JsonCreator
    public static CollectorNodeDetails create(@JsonProperty("operating_system") String operatingSystem,
                                              @JsonProperty("tags") @Nullable List<String> tags,
                                              @JsonProperty("ip") @Nullable String ip,
                                              @JsonProperty("metrics") @Nullable CollectorMetrics metrics,
                                              @JsonProperty("log_file_list") @Nullable List<CollectorLogFile> logFileList,
                                              @JsonProperty("status") @Nullable CollectorStatusList statusList) {
        return new AutoValue_CollectorNodeDetails(operatingSystem, tags, ip, metrics, logFileList, statusList);
    }
}
