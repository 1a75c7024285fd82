/*
 * Holds an immutable TrafficHistogramV2. Its constructor refuses null for all six properties, so
 * an instance never holds a null. It keeps the map references it is given, without copying, so
 * equals and hashCode follow whatever those maps contain at the time of the call. Five properties
 * are written to JSON under their method names and inputIndexed under "input_indexed".
 */
package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.joda.time.DateTime;

final class AutoValue_TrafficHistogramV2 extends TrafficHistogramV2 {

  private final DateTime from;
  private final DateTime to;
  private final Map<DateTime, Long> input;
  private final Map<DateTime, Long> output;
  private final Map<DateTime, Long> decoded;
  private final Map<DateTime, Long> inputIndexed;

  /**
   * Checks the arguments in order, and the first null throws a NullPointerException naming that
   * property.
   */
  AutoValue_TrafficHistogramV2(
      DateTime from,
      DateTime to,
      Map<DateTime, Long> input,
      Map<DateTime, Long> output,
      Map<DateTime, Long> decoded,
      Map<DateTime, Long> inputIndexed) {
    if (from == null) {
      throw new NullPointerException("Null from");
    }
    this.from = from;
    if (to == null) {
      throw new NullPointerException("Null to");
    }
    this.to = to;
    if (input == null) {
      throw new NullPointerException("Null input");
    }
    this.input = input;
    if (output == null) {
      throw new NullPointerException("Null output");
    }
    this.output = output;
    if (decoded == null) {
      throw new NullPointerException("Null decoded");
    }
    this.decoded = decoded;
    if (inputIndexed == null) {
      throw new NullPointerException("Null inputIndexed");
    }
    this.inputIndexed = inputIndexed;
  }

  @JsonProperty
  @Override
  public DateTime from() {
    return from;
  }

  @JsonProperty
  @Override
  public DateTime to() {
    return to;
  }

  @JsonProperty
  @Override
  public Map<DateTime, Long> input() {
    return input;
  }

  @JsonProperty
  @Override
  public Map<DateTime, Long> output() {
    return output;
  }

  @JsonProperty
  @Override
  public Map<DateTime, Long> decoded() {
    return decoded;
  }

  /**
   * The JSON name differs from the method name. It must match the name TrafficHistogramV2.create
   * reads, or a round trip loses the map.
   */
  @JsonProperty("input_indexed")
  @Override
  public Map<DateTime, Long> inputIndexed() {
    return inputIndexed;
  }

  @Override
  public String toString() {
    return "TrafficHistogramV2{"
         + "from=" + from + ", "
         + "to=" + to + ", "
         + "input=" + input + ", "
         + "output=" + output + ", "
         + "decoded=" + decoded + ", "
         + "inputIndexed=" + inputIndexed
        + "}";
  }

  /**
   * Compares with any TrafficHistogramV2 through its accessors. The maps are equal when they hold
   * the same key–value pairs, whatever Map implementation they use.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TrafficHistogramV2) {
      TrafficHistogramV2 that = (TrafficHistogramV2) o;
      return this.from.equals(that.from())
          && this.to.equals(that.to())
          && this.input.equals(that.input())
          && this.output.equals(that.output())
          && this.decoded.equals(that.decoded())
          && this.inputIndexed.equals(that.inputIndexed());
    }
    return false;
  }

  /**
   * Multiplies by 1000003 and XORs each field's hash in declaration order; overflow wraps.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= from.hashCode();
    h *= 1000003;
    h ^= to.hashCode();
    h *= 1000003;
    h ^= input.hashCode();
    h *= 1000003;
    h ^= output.hashCode();
    h *= 1000003;
    h ^= decoded.hashCode();
    h *= 1000003;
    h ^= inputIndexed.hashCode();
    return h;
  }

}
