/*
 * Wraps a set of strings, serialized under the JSON key reports, as an immutable value; the
 * constructor rejects a null set, and equals and hashCode depend only on the set's contents.
 */
package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

final class AutoValue_V20191202114208_MigrateReportsToViews_ReportingMigrationCompleted extends V20191202114208_MigrateReportsToViews.ReportingMigrationCompleted {

  private final Set<String> reports;

  AutoValue_V20191202114208_MigrateReportsToViews_ReportingMigrationCompleted(
      Set<String> reports) {
    if (reports == null) {
      throw new NullPointerException("Null reports");
    }
    this.reports = reports;
  }

  @JsonProperty("reports")
  @Override
  public Set<String> reports() {
    return reports;
  }

  @Override
  public String toString() {
    return "ReportingMigrationCompleted{"
        + "reports=" + reports
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof V20191202114208_MigrateReportsToViews.ReportingMigrationCompleted) {
      V20191202114208_MigrateReportsToViews.ReportingMigrationCompleted that = (V20191202114208_MigrateReportsToViews.ReportingMigrationCompleted) o;
      return this.reports.equals(that.reports());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Set equality ignores order, so two values with the same strings are equal; an empty set
    // hashes to 0 by the Set contract, giving 1 * 1000003 ^ 0 = 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= reports.hashCode();
    return h$;
  }

}
