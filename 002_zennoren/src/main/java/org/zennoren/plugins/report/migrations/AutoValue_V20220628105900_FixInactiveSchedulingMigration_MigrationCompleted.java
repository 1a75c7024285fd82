/*
 * Immutable value class recording what the inactive-scheduling fix changed: a count of reports and
 * the set of their ids. Its JSON property names mirror the parent's creator so the record can go
 * to cluster config and come back. Equality and hashing use both fields.
 */
package org.zennoren.plugins.report.migrations;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.jspecify.annotations.Nullable;

final class AutoValue_V20220628105900_FixInactiveSchedulingMigration_MigrationCompleted extends V20220628105900_FixInactiveSchedulingMigration.MigrationCompleted {

  private final long modifiedReportsCount;

  private final Set<String> modifiedReportsIds;

  AutoValue_V20220628105900_FixInactiveSchedulingMigration_MigrationCompleted(
      long modifiedReportsCount,
      Set<String> modifiedReportsIds) {
    this.modifiedReportsCount = modifiedReportsCount;
    // The set is the only reference field and must be non-null. Rejecting null here keeps equals
    // and hashCode free of null checks.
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
    // Any object of the abstract parent type is accepted, not only this class, and is compared
    // field by field through its accessors.
    if (o instanceof V20220628105900_FixInactiveSchedulingMigration.MigrationCompleted) {
      V20220628105900_FixInactiveSchedulingMigration.MigrationCompleted that = (V20220628105900_FixInactiveSchedulingMigration.MigrationCompleted) o;
      return this.modifiedReportsCount == that.modifiedReportsCount()
          && this.modifiedReportsIds.equals(that.modifiedReportsIds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // The count's upper 32 bits are XORed into the lower 32 before the cast. Without this, counts
    // that differ only above bit 31 would hash alike.
    h$ ^= (int) ((modifiedReportsCount >>> 32) ^ modifiedReportsCount);
    h$ *= 1000003;
    h$ ^= modifiedReportsIds.hashCode();
    return h$;
  }
}
