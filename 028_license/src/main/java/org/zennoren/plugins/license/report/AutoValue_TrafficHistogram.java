/*
 * Immutable value holding a traffic histogram: a from/to time range plus three timestamp-keyed
 * maps of long counts for input, output and decoded traffic. The constructor rejects null for
 * every field, so the accessors, equals, hashCode and toString can dereference fields without
 * further checks. Each accessor carries @JsonProperty, so Jackson serializes every field under its
 * method name.
 */
package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.joda.time.DateTime;

final class AutoValue_TrafficHistogram extends TrafficHistogram {

  private final DateTime from;
  private final DateTime to;
  private final Map<DateTime, Long> input;
  private final Map<DateTime, Long> output;
  private final Map<DateTime, Long> decoded;

  AutoValue_TrafficHistogram(
      DateTime from,
      DateTime to,
      Map<DateTime, Long> input,
      Map<DateTime, Long> output,
      Map<DateTime, Long> decoded) {
    // Each argument is checked just before it is assigned. Construction therefore fails fast, and
    // the message names the first null argument in parameter order.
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

  @Override
  public String toString() {
    return "TrafficHistogram{"
         + "from=" + from + ", "
         + "to=" + to + ", "
         + "input=" + input + ", "
         + "output=" + output + ", "
         + "decoded=" + decoded
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any TrafficHistogram can be equal, not only this class. The other side is read through its
    // accessors, and the maps compare by entry content.
    if (o instanceof TrafficHistogram) {
      TrafficHistogram that = (TrafficHistogram) o;
      return this.from.equals(that.from())
          && this.to.equals(that.to())
          && this.input.equals(that.input())
          && this.output.equals(that.output())
          && this.decoded.equals(that.decoded());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and then XOR-ing in its hash. Starting from
    // 1, the first step gives 1000003 ^ from.hashCode(). Int overflow simply wraps.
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
    return h;
  }

}
