/*
 * Immutable value holding a finished metric-group result: the strategy name, the result rows and
 * the elapsed time. The constructor rejects a null strategy or rows list. equals and hashCode
 * combine all three fields, so two results compare by value.
 */
package org.zennoren.plugins.outliers.metricgroup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

final class AutoValue_CompletedMetricGroupAggregation extends CompletedMetricGroupAggregation {

  private final String strategy;

  private final List<CompletedMetricGroupAggregation.Row> rows;

  private final long elapsed;

  AutoValue_CompletedMetricGroupAggregation(
      String strategy,
      List<CompletedMetricGroupAggregation.Row> rows,
      long elapsed) {
    if (strategy == null) {
      throw new NullPointerException("Null strategy");
    }
    this.strategy = strategy;
    if (rows == null) {
      throw new NullPointerException("Null rows");
    }
    // The list is kept as passed in, so later changes to the caller's list show through rows().
    this.rows = rows;
    this.elapsed = elapsed;
  }

  @JsonProperty("strategy")
  @Override
  public String strategy() {
    return strategy;
  }

  @JsonProperty
  @Override
  public List<CompletedMetricGroupAggregation.Row> rows() {
    return rows;
  }

  @JsonProperty("elapsed")
  @Override
  public long elapsed() {
    return elapsed;
  }

  @Override
  public String toString() {
    return "CompletedMetricGroupAggregation{"
        + "strategy=" + strategy + ", "
        + "rows=" + rows + ", "
        + "elapsed=" + elapsed
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any CompletedMetricGroupAggregation and compares through its accessors rather than
    // its fields.
    if (o instanceof CompletedMetricGroupAggregation) {
      CompletedMetricGroupAggregation that = (CompletedMetricGroupAggregation) o;
      return this.strategy.equals(that.strategy())
          && this.rows.equals(that.rows())
          && this.elapsed == that.elapsed();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= strategy.hashCode();
    h$ *= 1000003;
    h$ ^= rows.hashCode();
    h$ *= 1000003;
    // Folds the long into an int by XORing its high and low 32 bits; for elapsed 5 the high half
    // is 0, giving 5.
    h$ ^= (int) ((elapsed >>> 32) ^ elapsed);
    return h$;
  }

}
