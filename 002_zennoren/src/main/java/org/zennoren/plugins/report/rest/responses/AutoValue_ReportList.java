/*
 * Immutable pairing of a list of report configurations with an int index, exposed to Jackson as
 * reports and index. Only the list is null-checked, so index accepts any int, including zero and
 * negative values.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.jspecify.annotations.Nullable;

final class AutoValue_ReportList extends ReportList {

  private final List<ReportConfiguration> reports;

  private final int index;

  AutoValue_ReportList(
      List<ReportConfiguration> reports,
      int index) {
    if (reports == null) {
      throw new NullPointerException("Null reports");
    }
    this.reports = reports;
    this.index = index;
  }

  @JsonProperty
  @Override
  public List<ReportConfiguration> reports() {
    return reports;
  }

  @JsonProperty
  @Override
  public int index() {
    return index;
  }

  @Override
  public String toString() {
    return "ReportList{"
        + "reports=" + reports + ", "
        + "index=" + index
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportList) {
      ReportList that = (ReportList) o;
      // List equality depends on order, so the same reports in a different order make two
      // ReportList values unequal.
      return this.reports.equals(that.reports())
          && this.index == that.index();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= reports.hashCode();
    h$ *= 1000003;
    // index is XORed in directly, so an index of 0 leaves the multiplied value unchanged.
    h$ ^= index;
    return h$;
  }

}
