/*
 * Immutable pairing of a long total with a list of report history summaries, serialized by Jackson
 * as total and history.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_ReportHistoryList extends ReportHistoryList {

  private final long total;

  private final List<ReportHistorySummary> history;

  /**
   * total is stored without any check. Nothing here ties it to history.size(), so the two may
   * differ.
   */
  AutoValue_ReportHistoryList(
      long total,
      List<ReportHistorySummary> history) {
    this.total = total;
    if (history == null) {
      throw new NullPointerException("Null history");
    }
    this.history = history;
  }

  @JsonProperty
  @Override
  public long total() {
    return total;
  }

  @JsonProperty
  @Override
  public List<ReportHistorySummary> history() {
    return history;
  }

  @Override
  public String toString() {
    return "ReportHistoryList{"
        + "total=" + total + ", "
        + "history=" + history
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportHistoryList) {
      ReportHistoryList that = (ReportHistoryList) o;
      return this.total == that.total()
          && this.history.equals(that.history());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds the 64-bit total into an int by XORing its high and low halves. For a total of 5 the
    // high half is 0, so the value XORed in is 5.
    h$ ^= (int) ((total >>> 32) ^ total);
    h$ *= 1000003;
    h$ ^= history.hashCode();
    return h$;
  }

}
