/*
 * Immutable value that pairs a delivery frequency with its frequency configuration. The
 * constructor throws NullPointerException if either one is null. Jackson reads both through the
 * snake_case names on the accessors. Equality and hashing use both values, so this object equals
 * any DeliveryConfiguration that returns equal values.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_DeliveryConfiguration extends DeliveryConfiguration {

  private final FrequencyTypes frequency;

  private final ReportFrequencyConfiguration frequencyConfiguration;

  AutoValue_DeliveryConfiguration(
      FrequencyTypes frequency,
      ReportFrequencyConfiguration frequencyConfiguration) {
    if (frequency == null) {
      throw new NullPointerException("Null frequency");
    }
    this.frequency = frequency;
    if (frequencyConfiguration == null) {
      throw new NullPointerException("Null frequencyConfiguration");
    }
    this.frequencyConfiguration = frequencyConfiguration;
  }

  @JsonProperty(value = "frequency")
  @Override
  public FrequencyTypes frequency() {
    return frequency;
  }

  @JsonProperty(value = "frequency_configuration")
  @Override
  public ReportFrequencyConfiguration frequencyConfiguration() {
    return frequencyConfiguration;
  }

  @Override
  public String toString() {
    return "DeliveryConfiguration{"
        + "frequency=" + frequency + ", "
        + "frequencyConfiguration=" + frequencyConfiguration
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DeliveryConfiguration) {
      DeliveryConfiguration that = (DeliveryConfiguration) o;
      // Compares through the other object's accessors rather than its fields, so other
      // DeliveryConfiguration implementations can also be equal. Both fields are known to be
      // non-null here, so no null checks are needed.
      return this.frequency.equals(that.frequency())
          && this.frequencyConfiguration.equals(that.frequencyConfiguration());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in that
    // field's hash. Int overflow just wraps. The fold uses the same fields as equals, so equal
    // objects get equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= frequency.hashCode();
    h$ *= 1000003;
    h$ ^= frequencyConfiguration.hashCode();
    return h$;
  }

}
