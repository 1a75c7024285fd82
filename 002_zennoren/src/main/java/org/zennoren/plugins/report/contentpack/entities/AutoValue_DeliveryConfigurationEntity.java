/*
 * Immutable value class behind DeliveryConfigurationEntity, holding a frequency reference and its
 * frequency configuration. The constructor throws a NullPointerException naming the field if
 * either one is null. Because of that, the accessors, equals and hashCode use both fields without
 * null checks. Equality and hashing cover exactly these two fields, and the accessors carry the
 * JSON names frequency and frequency_configuration.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.jspecify.annotations.Nullable;

final class AutoValue_DeliveryConfigurationEntity extends DeliveryConfigurationEntity {

  private final ValueReference frequency;

  private final ReportFrequencyConfigurationEntity frequencyConfiguration;

  AutoValue_DeliveryConfigurationEntity(
      ValueReference frequency,
      ReportFrequencyConfigurationEntity frequencyConfiguration) {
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
  public ValueReference frequency() {
    return frequency;
  }

  @JsonProperty(value = "frequency_configuration")
  @Override
  public ReportFrequencyConfigurationEntity frequencyConfiguration() {
    return frequencyConfiguration;
  }

  @Override
  public String toString() {
    return "DeliveryConfigurationEntity{"
        + "frequency=" + frequency + ", "
        + "frequencyConfiguration=" + frequencyConfiguration
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any DeliveryConfigurationEntity through its accessors rather than this
    // class's fields, so another implementation holding equal values also counts as equal.
    if (o instanceof DeliveryConfigurationEntity) {
      DeliveryConfigurationEntity that = (DeliveryConfigurationEntity) o;
      return this.frequency.equals(that.frequency())
          && this.frequencyConfiguration.equals(that.frequencyConfiguration());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the fields in declaration order. With field hash codes a and b, the result is ((1 *
    // 1000003) ^ a) * 1000003 ^ b in wrapping int arithmetic, so swapping the two values changes
    // the hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= frequency.hashCode();
    h$ *= 1000003;
    h$ ^= frequencyConfiguration.hashCode();
    return h$;
  }
}
