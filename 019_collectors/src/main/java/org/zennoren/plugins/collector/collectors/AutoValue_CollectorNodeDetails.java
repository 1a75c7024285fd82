/*
 * Describes the node a collector runs on: its operating system, optional tags and IP, optional
 * metrics, a list of log files and a status list, each under a snake_case JSON key. Only the
 * operating system is required; every other field may be null, and equals, toString and hashCode
 * handle those nulls field by field. The Bean Validation annotations on the operating system add a
 * non-empty rule, and that rule applies only when a validator checks the object.
 */
package org.zennoren.plugins.collector.collectors;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.zennoren.plugins.collector.collectors.rest.models.CollectorLogFile;
import org.zennoren.plugins.collector.collectors.rest.models.CollectorMetrics;
import org.zennoren.plugins.collector.collectors.rest.models.CollectorStatusList;

final class AutoValue_CollectorNodeDetails extends CollectorNodeDetails {

  @NotNull
  @Size(min = 1)
  private final String operatingSystem;

  private final List<String> tags;

  private final String ip;

  private final CollectorMetrics metrics;

  private final List<CollectorLogFile> logFileList;

  private final CollectorStatusList statusList;

  AutoValue_CollectorNodeDetails(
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
    // The nullable fields are stored as passed, with no copy, so a list the caller later changes
    // also changes what equals and hashCode see.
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
   * The JSON key here is status, not status_list, so payloads must use status for this field.
   */
  @JsonProperty(value="status")
  @Nullable
  @Override public CollectorStatusList statusList() {
    return statusList;
  }

  @Override
  public String toString() {
    return "CollectorNodeDetails{"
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
    if (o instanceof CollectorNodeDetails) {
      CollectorNodeDetails that = (CollectorNodeDetails) o;
      // Each nullable field matches only if both sides are null or both are equal, so a null tags
      // list never equals an empty one.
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
    // A null field contributes 0 before the next multiply, in line with equals treating null as a
    // value of its own.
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
