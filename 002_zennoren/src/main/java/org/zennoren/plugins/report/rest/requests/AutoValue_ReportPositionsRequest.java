/*
 * Immutable AutoValue implementation of ReportPositionsRequest. It holds a non-null list of widget
 * positions, and equality and hashing depend on that list.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import org.zennoren.plugins.report.api.ReportWidgetPosition;

final class AutoValue_ReportPositionsRequest extends ReportPositionsRequest {

  private final List<ReportWidgetPosition> positions;

  /**
   * The list is stored as passed, without a copy, so a later change to the caller's list shows
   * through the accessor.
   */
  AutoValue_ReportPositionsRequest(
      List<ReportWidgetPosition> positions) {
    // An empty list is accepted; only null is rejected.
    if (positions == null) {
      throw new NullPointerException("Null positions");
    }
    this.positions = positions;
  }

  @JsonProperty("positions")
  @Override
  public List<ReportWidgetPosition> positions() {
    return positions;
  }

  @Override
  public String toString() {
    return "ReportPositionsRequest{"
        + "positions=" + positions
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportPositionsRequest) {
      ReportPositionsRequest that = (ReportPositionsRequest) o;
      // List equality needs the same positions in the same order.
      return this.positions.equals(that.positions());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The result follows the list's own hashCode, which depends on element order.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= positions.hashCode();
    return h$;
  }
}
