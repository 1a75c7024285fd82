/*
 * Carries the same node description as CollectorNodeDetails, under the same JSON keys: a required
 * operating system plus optional tags, IP, metrics, log file list and status list. Equality is
 * checked only against CollectorNodeDetailsSummary, so a summary and a CollectorNodeDetails
 * holding equal values are never equal. Nulls in the optional fields are handled field by field in
 * equals, hashCode and toString.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

final class AutoValue_CollectorNodeDetailsSummary extends CollectorNodeDetailsSummary {

  /**
   * Bean Validation marks the operating system as non-empty, but the constructor rejects only
   * null. An empty string is stored and is flagged only if a validator runs.
   */
  @NotNull
  @Size(min = 1)
  private final String operatingSystem;

  private final List<String> tags;

  private final String ip;

  private final CollectorMetrics metrics;

  private final List<CollectorLogFile> logFileList;

  private final CollectorStatusList statusList;

  AutoValue_CollectorNodeDetailsSummary(
      @NotNull @Size(min = 1) String operatingSystem,
      @Nullable List<String> tags,
      @Nullable String ip,
      @Nullable CollectorMetrics metrics,
      @Nullable List<CollectorLogFile> logFileList,
      @Nullable CollectorStatusList statusList) {
    if (operatingSystem == null) {
      throw new NullPointerException("Null operatingSystem");
    }
    this.operatingSystem = operatingSystem;
    // Optional values are stored by reference without copying, so later changes the caller makes
    // to a list are visible through these getters and in equality.
    this.tags = tags;
    this.ip = ip;
    this.metrics = metrics;
    this.logFileList = logFileList;
    this.statusList = statusList;
  }

  @JsonProperty(value="operating_system")
  @NotNull
  @Size(min = 1)
  @Override public String operatingSystem() {
    return operatingSystem;
  }

  @JsonProperty(value="tags")
  @Nullable
  @Override public List<String> tags() {
    return tags;
  }

  @JsonProperty(value="ip")
  @Nullable
  @Override public String ip() {
    return ip;
  }

  @JsonProperty(value="metrics")
  @Nullable
  @Override public CollectorMetrics metrics() {
    return metrics;
  }

  @JsonProperty(value="log_file_list")
  @Nullable
  @Override public List<CollectorLogFile> logFileList() {
    return logFileList;
  }

  /**
   * This field is read and written under the JSON key status.
   */
  @JsonProperty(value="status")
  @Nullable
  @Override public CollectorStatusList statusList() {
    return statusList;
  }

  @Override
  public String toString() {
    return "CollectorNodeDetailsSummary{"
        + "operatingSystem=" + operatingSystem + ", "
        + "tags=" + tags + ", "
        + "ip=" + ip + ", "
        + "metrics=" + metrics + ", "
        + "logFileList=" + logFileList + ", "
        + "statusList=" + statusList
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CollectorNodeDetailsSummary) {
      CollectorNodeDetailsSummary that = (CollectorNodeDetailsSummary) o;
      // The required operating system is compared directly. For each optional field, two nulls
      // match, and null never matches a non-null value such as an empty list.
      return this.operatingSystem.equals(that.operatingSystem())
           && ((this.tags == null) ? (that.tags() == null) : this.tags.equals(that.tags()))
           && ((this.ip == null) ? (that.ip() == null) : this.ip.equals(that.ip()))
           && ((this.metrics == null) ? (that.metrics() == null) : this.metrics.equals(that.metrics()))
           && ((this.logFileList == null) ? (that.logFileList() == null) : this.logFileList.equals(that.logFileList()))
           && ((this.statusList == null) ? (that.statusList() == null) : this.statusList.equals(that.statusList()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Fields are hashed in the same order as equals, and a null field XORs in 0, so two equal
    // objects always get the same hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= operatingSystem.hashCode();
    h$ *= 1000003;
    h$ ^= (tags == null) ? 0 : tags.hashCode();
    h$ *= 1000003;
    h$ ^= (ip == null) ? 0 : ip.hashCode();
    h$ *= 1000003;
    h$ ^= (metrics == null) ? 0 : metrics.hashCode();
    h$ *= 1000003;
    h$ ^= (logFileList == null) ? 0 : logFileList.hashCode();
    h$ *= 1000003;
    h$ ^= (statusList == null) ? 0 : statusList.hashCode();
    return h$;
  }

}
