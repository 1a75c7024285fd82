/*
 * Immutable value holder for the time range, stream set and query string that a
 * RetrieveMetricsCommand carries into a search. Every constructor argument must be non-null, and
 * equality and hashing combine all three fields, so two commands with equal parts compare equal.
 */
package org.zennoren.plugins.enterprise.es7.outliers;

import java.util.Set;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

final class AutoValue_RetrieveMetricsCommand extends RetrieveMetricsCommand {

  private final TimeRange timerange;
  private final Set<String> streams;
  private final String query;

  AutoValue_RetrieveMetricsCommand(
      TimeRange timerange,
      Set<String> streams,
      String query) {
    if (timerange == null) {
      throw new NullPointerException("Null timerange");
    }
    this.timerange = timerange;
    if (streams == null) {
      throw new NullPointerException("Null streams");
    }
    // The set is stored by reference, so later changes to the caller's set show through streams(),
    // equals and hashCode.
    this.streams = streams;
    if (query == null) {
      throw new NullPointerException("Null query");
    }
    this.query = query;
  }

  @Override
  public TimeRange timerange() {
    return timerange;
  }

  @Override
  public Set<String> streams() {
    return streams;
  }

  @Override
  public String query() {
    return query;
  }

  @Override
  public String toString() {
    return "RetrieveMetricsCommand{"
        + "timerange=" + timerange + ", "
        + "streams=" + streams + ", "
        + "query=" + query
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RetrieveMetricsCommand) {
      RetrieveMetricsCommand that = (RetrieveMetricsCommand) o;
      return this.timerange.equals(that.timerange())
          && this.streams.equals(that.streams())
          && this.query.equals(that.query());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in turn, multiplies by 1000003 and XORs in that field's
    // hash, so the order of the fields affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= timerange.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= query.hashCode();
    return h$;
  }

}
