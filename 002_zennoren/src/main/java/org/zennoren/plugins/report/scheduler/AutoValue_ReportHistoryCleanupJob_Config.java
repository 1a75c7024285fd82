/*
 * Immutable AutoValue implementation of the cleanup job's Config. It holds one non-null type
 * string, and equality and hashing depend on that type alone.
 */
package org.zennoren.plugins.report.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ReportHistoryCleanupJob_Config extends ReportHistoryCleanupJob.Config {

  private final String type;

  AutoValue_ReportHistoryCleanupJob_Config(
      String type) {
    // A config without a type fails at construction.
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equal to any ReportHistoryCleanupJob.Config with the same type.
    if (o instanceof ReportHistoryCleanupJob.Config) {
      ReportHistoryCleanupJob.Config that = (ReportHistoryCleanupJob.Config) o;
      return this.type.equals(that.type());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The seed 1 is multiplied by 1000003 and then XORed with the type's hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    return h$;
  }
}
