/*
 * Immutable ReportDto holding a report id, a flag that enables a time range override, the optional
 * override itself and an optional FrequencyTypes value, written to JSON under snake_case keys. Its
 * Builder requires the id and an explicit call for the flag, while both Optionals default to
 * empty. toBuilder copies an instance so single values can be changed.
 */
package org.zennoren.plugins.report.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.zennoren.plugins.report.rest.requests.FrequencyTypes;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.jspecify.annotations.Nullable;

final class AutoValue_ReportDto extends ReportDto {

  private final String id;

  private final boolean timerangeOverrideEnabled;

  private final Optional<TimeRange> timerangeOverride;

  private final Optional<FrequencyTypes> frequency;

  private AutoValue_ReportDto(
      String id,
      boolean timerangeOverrideEnabled,
      Optional<TimeRange> timerangeOverride,
      Optional<FrequencyTypes> frequency) {
    this.id = id;
    this.timerangeOverrideEnabled = timerangeOverrideEnabled;
    this.timerangeOverride = timerangeOverride;
    this.frequency = frequency;
  }

  @JsonProperty("id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("timerange_override_enabled")
  @Override
  public boolean timerangeOverrideEnabled() {
    return timerangeOverrideEnabled;
  }

  @JsonProperty("timerange_override")
  @Override
  public Optional<TimeRange> timerangeOverride() {
    return timerangeOverride;
  }

  @JsonProperty("frequency")
  @Override
  public Optional<FrequencyTypes> frequency() {
    return frequency;
  }

  @Override
  public String toString() {
    return "ReportDto{" +
            "id=" + id + ", " +
            "timerangeOverrideEnabled=" + timerangeOverrideEnabled + ", " +
            "timerangeOverride=" + timerangeOverride + ", " +
            "frequency=" + frequency +
            "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportDto) {
      ReportDto that = (ReportDto) o;
      // Optional.equals compares contents, so two empty overrides or two equal time ranges match.
      return this.id.equals(that.id())
          && this.timerangeOverrideEnabled == that.timerangeOverrideEnabled()
          && this.timerangeOverride.equals(that.timerangeOverride())
          && this.frequency.equals(that.frequency());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    // Uses 1231 and 1237 for true and false, the same values Boolean.hashCode returns.
    h$ ^= this.timerangeOverrideEnabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.timerangeOverride.hashCode();
    h$ *= 1000003;
    h$ ^= this.frequency.hashCode();
    return h$;
  }

  @Override
  public ReportDto.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends ReportDto.Builder {
    private @Nullable String id;
    /**
     * A primitive boolean cannot show whether it was set, because false is also its default.
     */
    private boolean timerangeOverrideEnabled;
    /**
     * These defaults let build succeed without setting either Optional.
     */
    private Optional<TimeRange> timerangeOverride = Optional.empty();
    private Optional<FrequencyTypes> frequency = Optional.empty();
    /**
     * Bit 1 records that timerangeOverrideEnabled was set, either by its setter or by copying a
     * source.
     */
    private byte set$0;
    Builder() {
    }
    Builder(ReportDto source) {
      this.id = source.id();
      this.timerangeOverrideEnabled = source.timerangeOverrideEnabled();
      this.timerangeOverride = source.timerangeOverride();
      this.frequency = source.frequency();
      // The source's flag counts as set, so a copied builder passes the check in build.
      set$0 = 1;
    }
    @Override
    public ReportDto.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public ReportDto.Builder timerangeOverrideEnabled(boolean timerangeOverrideEnabled) {
      this.timerangeOverrideEnabled = timerangeOverrideEnabled;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ReportDto.Builder timerangeOverride(@javax.annotation.Nullable TimeRange timerangeOverride) {
      // A null argument becomes Optional.empty(), so passing null clears an override copied from a
      // source.
      this.timerangeOverride = Optional.ofNullable(timerangeOverride);
      return this;
    }
    @Override
    public ReportDto.Builder frequency(@javax.annotation.Nullable FrequencyTypes frequency) {
      this.frequency = Optional.ofNullable(frequency);
      return this;
    }
    @Override
    public ReportDto build() {
      // set$0 != 1 holds exactly when bit 1 is missing, since no other bit is used. For example,
      // new Builder().id("r1").build() throws "Missing required properties:
      // timerangeOverrideEnabled" even though false would be a valid value.
      if (this.id == null
          || set$0 != 1) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" timerangeOverrideEnabled");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ReportDto(
          this.id,
          this.timerangeOverrideEnabled,
          this.timerangeOverride,
          this.frequency);
    }
  }

}
