/*
 * Immutable value class holding the outcome of the report scheduling migration: the number of
 * rewritten reports and their ids. The Jackson names on the accessors match the parent's factory,
 * so the value can be written to JSON and read back.
 */
package org.zennoren.plugins.report.migrations;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.jspecify.annotations.Nullable;

final class AutoValue_V20220516111728_MigrateReportScheduling_MigrationCompleted extends V20220516111728_MigrateReportScheduling.MigrationCompleted {

  private final long modifiedReportsCount;

  private final Set<String> modifiedReportsIds;

  AutoValue_V20220516111728_MigrateReportScheduling_MigrationCompleted(
      long modifiedReportsCount,
      Set<String> modifiedReportsIds) {
    this.modifiedReportsCount = modifiedReportsCount;
    // Only the id set needs a null check because the count is a primitive. A null set fails here
    // at construction instead of later in equals or hashCode.
    if (modifiedReportsIds == null) {
      throw new NullPointerException("Null modifiedReportsIds");
    }
    this.modifiedReportsIds = modifiedReportsIds;
  }

  @JsonProperty("modified_reports_count")
  @Override
  public long modifiedReportsCount() {
    return modifiedReportsCount;
  }

  @JsonProperty("modified_reports_ids")
  @Override
  public Set<String> modifiedReportsIds() {
    return modifiedReportsIds;
  }

  @Override
  public String toString() {
    return "MigrationCompleted{"
        + "modifiedReportsCount=" + modifiedReportsCount + ", "
        + "modifiedReportsIds=" + modifiedReportsIds
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the abstract parent type's accessors, so any instance of that type with the
    // same count and an equal id set counts as equal.
    if (o instanceof V20220516111728_MigrateReportScheduling.MigrationCompleted) {
      V20220516111728_MigrateReportScheduling.MigrationCompleted that = (V20220516111728_MigrateReportScheduling.MigrationCompleted) o;
      return this.modifiedReportsCount == that.modifiedReportsCount()
          && this.modifiedReportsIds.equals(that.modifiedReportsIds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds the 64-bit count into an int by XORing its high and low halves. For a count of 3 the
    // high half is 0, so the result is 3.
    h$ ^= (int) ((modifiedReportsCount >>> 32) ^ modifiedReportsCount);
    h$ *= 1000003;
    h$ ^= modifiedReportsIds.hashCode();
    return h$;
  }
}
