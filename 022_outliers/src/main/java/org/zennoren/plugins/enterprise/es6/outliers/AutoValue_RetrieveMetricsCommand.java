/*
 * Immutable set of inputs for one metrics retrieval: a TimeRange, a set of stream strings and a
 * query string. The constructor throws NullPointerException for any null argument and stores the
 * given Set reference as is, so later changes made through that reference show in streams(). The
 * retrieval classes build it with RetrieveMetricsCommand.create and pass it to runCommand.
 */
package org.zennoren.plugins.enterprise.es6.outliers;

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
      // Set equality compares contents, so commands whose stream sets hold the same strings in
      // different Set implementations are equal. hashCode uses the Set's content-based hash, so
      // the two stay consistent.
      return (this.timerange.equals(that.timerange()))
           && (this.streams.equals(that.streams()))
           && (this.query.equals(that.query()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same mixing scheme as the bucket value: multiply by 1000003, then XOR in the next field's
    // hash, wrapping on overflow.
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
