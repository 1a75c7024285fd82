/*
 * Immutable value holding a report's schedule timing as content pack value references. Only time
 * is required; day of week, day of month and timezone may each be null. Jackson writes the four
 * fields under snake_case names, and equality and hashing cover all four, with a null field
 * matching only null.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

abstract class $AutoValue_ReportFrequencyConfigurationEntity extends ReportFrequencyConfigurationEntity {

  private final ValueReference time;
  private final ValueReference dayOfWeek;
  private final ValueReference dayOfMonth;
  private final ValueReference timezone;

  $AutoValue_ReportFrequencyConfigurationEntity(
      ValueReference time,
      @Nullable ValueReference dayOfWeek,
      @Nullable ValueReference dayOfMonth,
      @Nullable ValueReference timezone) {
    // Rejecting a null time here lets equals, hashCode and time() use the field without null
    // checks.
    if (time == null) {
      throw new NullPointerException("Null time");
    }
    this.time = time;
    this.dayOfWeek = dayOfWeek;
    this.dayOfMonth = dayOfMonth;
    this.timezone = timezone;
  }

  @JsonProperty("time")
  @Override
  public ValueReference time() {
    return time;
  }

  @JsonProperty("day_of_week")
  @Nullable
  @Override
  public ValueReference dayOfWeek() {
    return dayOfWeek;
  }

  @JsonProperty("day_of_month")
  @Nullable
  @Override
  public ValueReference dayOfMonth() {
    return dayOfMonth;
  }

  @JsonProperty("timezone")
  @Nullable
  @Override
  public ValueReference timezone() {
    return timezone;
  }

  @Override
  public String toString() {
    return "ReportFrequencyConfigurationEntity{"
        + "time=" + time + ", "
        + "dayOfWeek=" + dayOfWeek + ", "
        + "dayOfMonth=" + dayOfMonth + ", "
        + "timezone=" + timezone
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportFrequencyConfigurationEntity) {
      ReportFrequencyConfigurationEntity that = (ReportFrequencyConfigurationEntity) o;
      // The other object's values are read through its accessors, so any
      // ReportFrequencyConfigurationEntity holding equal values matches, whatever its concrete
      // class.
      return (this.time.equals(that.time()))
           && (this.dayOfWeek == null ? that.dayOfWeek() == null : this.dayOfWeek.equals(that.dayOfWeek()))
           && (this.dayOfMonth == null ? that.dayOfMonth() == null : this.dayOfMonth.equals(that.dayOfMonth()))
           && (this.timezone == null ? that.timezone() == null : this.timezone.equals(that.timezone()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next field's hash, with a null field adding
    // 0, and int overflow wraps silently. For a time hash of 5 and the other fields null, 1000003
    // ^ 5 gives 1000006, which is then multiplied by 1000003 three more times, wrapping to int.
    int h = 1;
    h *= 1000003;
    h ^= time.hashCode();
    h *= 1000003;
    h ^= (dayOfWeek == null) ? 0 : dayOfWeek.hashCode();
    h *= 1000003;
    h ^= (dayOfMonth == null) ? 0 : dayOfMonth.hashCode();
    h *= 1000003;
    h ^= (timezone == null) ? 0 : timezone.hashCode();
    return h;
  }

}
