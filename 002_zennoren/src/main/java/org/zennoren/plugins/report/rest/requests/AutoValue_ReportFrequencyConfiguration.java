/*
 * Immutable scheduling details for a report. Time, day-of-week and day-of-month strings may each
 * be null, timezone and timerange are Optionals, and overrideWidgetsTimerange is a required flag.
 * Instances come only from the nested Builder. Its timezone and timerange setters turn null into
 * Optional.empty, and build throws if the flag was never set. Jackson reads every accessor under a
 * snake_case name.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

final class AutoValue_ReportFrequencyConfiguration extends ReportFrequencyConfiguration {

  @Nullable
  private final String time;

  @Nullable
  private final String dayOfWeek;

  @Nullable
  private final String dayOfMonth;

  /**
   * Never null in a built value. The builder starts it as Optional.empty() and only ever assigns
   * Optional.ofNullable results.
   */
  private final Optional<String> timezone;

  private final boolean overrideWidgetsTimerange;

  private final Optional<TimeRange> timerange;

  private AutoValue_ReportFrequencyConfiguration(
      @Nullable String time,
      @Nullable String dayOfWeek,
      @Nullable String dayOfMonth,
      Optional<String> timezone,
      boolean overrideWidgetsTimerange,
      Optional<TimeRange> timerange) {
    this.time = time;
    this.dayOfWeek = dayOfWeek;
    this.dayOfMonth = dayOfMonth;
    this.timezone = timezone;
    this.overrideWidgetsTimerange = overrideWidgetsTimerange;
    this.timerange = timerange;
  }

  @JsonProperty(value = "time")
  @Override
  @Nullable
  public String time() {
    return time;
  }

  @JsonProperty(value = "day_of_week")
  @Override
  @Nullable
  public String dayOfWeek() {
    return dayOfWeek;
  }

  @JsonProperty(value = "day_of_month")
  @Override
  @Nullable
  public String dayOfMonth() {
    return dayOfMonth;
  }

  @JsonProperty(value = "timezone")
  @Override
  public Optional<String> timezone() {
    return timezone;
  }

  @JsonProperty(value = "override_widgets_timerange")
  @Override
  public boolean overrideWidgetsTimerange() {
    return overrideWidgetsTimerange;
  }

  @JsonProperty(value = "timerange")
  @Override
  public Optional<TimeRange> timerange() {
    return timerange;
  }

  @Override
  public String toString() {
    return "ReportFrequencyConfiguration{"
        + "time=" + time + ", "
        + "dayOfWeek=" + dayOfWeek + ", "
        + "dayOfMonth=" + dayOfMonth + ", "
        + "timezone=" + timezone + ", "
        + "overrideWidgetsTimerange=" + overrideWidgetsTimerange + ", "
        + "timerange=" + timerange
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportFrequencyConfiguration) {
      ReportFrequencyConfiguration that = (ReportFrequencyConfiguration) o;
      // The three nullable strings use a null-safe comparison. The two Optionals compare with
      // Optional.equals, so two empty ones match, and the flag compares as a primitive.
      return (this.time == null ? that.time() == null : this.time.equals(that.time()))
          && (this.dayOfWeek == null ? that.dayOfWeek() == null : this.dayOfWeek.equals(that.dayOfWeek()))
          && (this.dayOfMonth == null ? that.dayOfMonth() == null : this.dayOfMonth.equals(that.dayOfMonth()))
          && this.timezone.equals(that.timezone())
          && this.overrideWidgetsTimerange == that.overrideWidgetsTimerange()
          && this.timerange.equals(that.timerange());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same multiply-by-1000003-then-XOR fold as the other value types, in declaration order. Null
    // strings add 0, and the boolean adds 1231 or 1237.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (time == null) ? 0 : time.hashCode();
    h$ *= 1000003;
    h$ ^= (dayOfWeek == null) ? 0 : dayOfWeek.hashCode();
    h$ *= 1000003;
    h$ ^= (dayOfMonth == null) ? 0 : dayOfMonth.hashCode();
    h$ *= 1000003;
    h$ ^= timezone.hashCode();
    h$ *= 1000003;
    h$ ^= overrideWidgetsTimerange ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= timerange.hashCode();
    return h$;
  }

  static final class Builder extends ReportFrequencyConfiguration.Builder {
    private String time;
    private String dayOfWeek;
    private String dayOfMonth;
    /**
     * Starts empty, so a builder that never calls timezone(...) still produces a non-null
     * Optional. The same goes for timerange below.
     */
    private Optional<String> timezone = Optional.empty();
    private boolean overrideWidgetsTimerange;
    private Optional<TimeRange> timerange = Optional.empty();
    /**
     * Bit 0 records whether overrideWidgetsTimerange has been set, since a plain false could not
     * tell "set to false" from "never set".
     */
    private byte set$0;

    @Override
    public ReportFrequencyConfiguration.Builder time(String time) {
      this.time = time;
      return this;
    }

    @Override
    public ReportFrequencyConfiguration.Builder dayOfWeek(String dayOfWeek) {
      this.dayOfWeek = dayOfWeek;
      return this;
    }

    @Override
    public ReportFrequencyConfiguration.Builder dayOfMonth(String dayOfMonth) {
      this.dayOfMonth = dayOfMonth;
      return this;
    }

    @Override
    public ReportFrequencyConfiguration.Builder timezone(@Nullable String timezone) {
      // Null becomes Optional.empty, so timezone(null) clears any zone set earlier instead of
      // failing.
      this.timezone = Optional.ofNullable(timezone);
      return this;
    }

    @Override
    public ReportFrequencyConfiguration.Builder overrideWidgetsTimerange(boolean overrideWidgetsTimerange) {
      this.overrideWidgetsTimerange = overrideWidgetsTimerange;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public ReportFrequencyConfiguration.Builder timerange(@Nullable TimeRange timerange) {
      this.timerange = Optional.ofNullable(timerange);
      return this;
    }

    @Override
    public ReportFrequencyConfiguration build() {
      // The flag is the only required property, and time and both day fields may all stay null.
      // Example: new Builder().time(x).build() throws "Missing required properties:
      // overrideWidgetsTimerange", while adding overrideWidgetsTimerange(false) lets it succeed.
      if (set$0 != 1) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" overrideWidgetsTimerange");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ReportFrequencyConfiguration(
          this.time,
          this.dayOfWeek,
          this.dayOfMonth,
          this.timezone,
          this.overrideWidgetsTimerange,
          this.timerange);
    }
  }

}
