/*
 * Immutable value implementation of the native anomaly event processor config, paired with a
 * builder. Values are set on the builder, and build() checks that every required property was
 * given before calling the private constructor. toBuilder copies an existing config back into a
 * builder so it can be changed. Equality, hash code and the string form cover all eleven
 * properties, and only the two cron properties may be null.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.NativeAnomalyEventSubtypeConfig;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

final class AutoValue_NativeAnomalyEventProcessorConfig extends NativeAnomalyEventProcessorConfig {
  /**
   * Every field except the two cron strings is non-null whenever the instance comes from the
   * builder, because build() rejects null values.
   */
  private final String type;
  private final NativeAnomalyEventSubtypeConfig subtypeConfig;
  private final Set<String> streams;
  private final Set<String> streamCategories;
  private final List<UsedSearchFilter> filters;
  /**
   * These durations are in milliseconds. The builder requires each one to be set explicitly, and
   * an explicit 0 counts as set.
   */
  private final long searchWithinMs;
  private final long executeEveryMs;
  private final long windowDelayMs;
  private final boolean useCronScheduling;
  /**
   * Null when absent; the cron fields are the only optional properties.
   */
  private final @Nullable String cronExpression;
  private final @Nullable String cronTimezone;
  /**
   * Private, so instances come only from Builder.build(), which has already done the null checks;
   * the constructor does not repeat them.
   */
  private AutoValue_NativeAnomalyEventProcessorConfig(
          String type,
          NativeAnomalyEventSubtypeConfig subtypeConfig,
          Set<String> streams,
          Set<String> streamCategories,
          List<UsedSearchFilter> filters,
          long searchWithinMs,
          long executeEveryMs,
          long windowDelayMs,
          boolean useCronScheduling,
          @Nullable String cronExpression,
          @Nullable String cronTimezone) {
    this.type = type;
    this.subtypeConfig = subtypeConfig;
    this.streams = streams;
    this.streamCategories = streamCategories;
    this.filters = filters;
    this.searchWithinMs = searchWithinMs;
    this.executeEveryMs = executeEveryMs;
    this.windowDelayMs = windowDelayMs;
    this.useCronScheduling = useCronScheduling;
    this.cronExpression = cronExpression;
    this.cronTimezone = cronTimezone;
  }

  /**
   * Each getter carries its JSON property name; all except type take it from constants of the
   * parent config.
   */
  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(FIELD_SUBTYPE_CONFIG)
  @Override
  public NativeAnomalyEventSubtypeConfig subtypeConfig() {
    return subtypeConfig;
  }

  @JsonProperty(FIELD_STREAMS)
  @Override
  public Set<String> streams() {
    return streams;
  }

  @JsonProperty(FIELD_STREAM_CATEGORIES)
  @Override
  public Set<String> streamCategories() {
    return streamCategories;
  }

  @JsonProperty(FIELD_FILTERS)
  @Override
  public List<UsedSearchFilter> filters() {
    return filters;
  }

  @JsonProperty(FIELD_SEARCH_WITHIN_MS)
  @Override
  public long searchWithinMs() {
    return searchWithinMs;
  }

  @JsonProperty(FIELD_EXECUTE_EVERY_MS)
  @Override
  public long executeEveryMs() {
    return executeEveryMs;
  }

  @JsonProperty(FIELD_WINDOW_DELAY_MS)
  @Override
  public long windowDelayMs() {
    return windowDelayMs;
  }

  @JsonProperty(FIELD_USE_CRON_SCHEDULING)
  @Override
  public boolean useCronScheduling() {
    return useCronScheduling;
  }

  @JsonProperty(FIELD_CRON_EXPRESSION)
  @Override
  public @Nullable String cronExpression() {
    return cronExpression;
  }

  @JsonProperty(FIELD_CRON_TIMEZONE)
  @Override
  public @Nullable String cronTimezone() {
    return cronTimezone;
  }

  @Override
  public String toString() {
    // The string form uses the parent type's name, not this class's name.
    return "NativeAnomalyEventProcessorConfig{"
        + "type=" + type + ", "
        + "subtypeConfig=" + subtypeConfig + ", "
        + "streams=" + streams + ", "
        + "streamCategories=" + streamCategories + ", "
        + "filters=" + filters + ", "
        + "searchWithinMs=" + searchWithinMs + ", "
        + "executeEveryMs=" + executeEveryMs + ", "
        + "windowDelayMs=" + windowDelayMs + ", "
        + "useCronScheduling=" + useCronScheduling + ", "
        + "cronExpression=" + cronExpression + ", "
        + "cronTimezone=" + cronTimezone
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any NativeAnomalyEventProcessorConfig through its getters, so another
    // subclass with the same values counts as equal.
    if (o instanceof NativeAnomalyEventProcessorConfig) {
      NativeAnomalyEventProcessorConfig that = (NativeAnomalyEventProcessorConfig) o;
      // Non-null properties use equals directly; only the nullable cron fields need
      // Objects.equals.
      return this.type.equals(that.type())
           && this.subtypeConfig.equals(that.subtypeConfig())
           && this.streams.equals(that.streams())
           && this.streamCategories.equals(that.streamCategories())
           && this.filters.equals(that.filters())
           && this.searchWithinMs == that.searchWithinMs()
           && this.executeEveryMs == that.executeEveryMs()
           && this.windowDelayMs == that.windowDelayMs()
           && this.useCronScheduling == that.useCronScheduling()
           && Objects.equals(this.cronExpression, that.cronExpression())
           && Objects.equals(this.cronTimezone, that.cronTimezone());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in the next property's hash, so the order of
    // properties affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= subtypeConfig.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= streamCategories.hashCode();
    h$ *= 1000003;
    h$ ^= filters.hashCode();
    h$ *= 1000003;
    // Each long folds its high and low 32 bits together by XOR, as Long.hashCode does.
    h$ ^= (int) ((searchWithinMs >>> 32) ^ searchWithinMs);
    h$ *= 1000003;
    h$ ^= (int) ((executeEveryMs >>> 32) ^ executeEveryMs);
    h$ *= 1000003;
    h$ ^= (int) ((windowDelayMs >>> 32) ^ windowDelayMs);
    h$ *= 1000003;
    // Booleans hash to 1231 or 1237, the same values Boolean.hashCode uses.
    h$ ^= useCronScheduling ? 1231 : 1237;
    h$ *= 1000003;
    // A null cron value contributes 0.
    h$ ^= (cronExpression == null) ? 0 : cronExpression.hashCode();
    h$ *= 1000003;
    h$ ^= (cronTimezone == null) ? 0 : cronTimezone.hashCode();
    return h$;
  }

  @Override
  public NativeAnomalyEventProcessorConfig.Builder toBuilder() {
    // The new builder starts with every property of this config already set, so build() succeeds
    // without further calls.
    return new Builder(this);
  }

  /**
   * Mutable builder with nullable slots for object properties and a bit mask for the primitives,
   * whose default values cannot show whether they were set.
   */
  static final class Builder extends NativeAnomalyEventProcessorConfig.Builder {
    private @Nullable String type;
    private @Nullable NativeAnomalyEventSubtypeConfig subtypeConfig;
    private @Nullable Set<String> streams;
    private @Nullable Set<String> streamCategories;
    private @Nullable List<UsedSearchFilter> filters;
    private long searchWithinMs;
    private long executeEveryMs;
    private long windowDelayMs;
    private boolean useCronScheduling;
    private @Nullable String cronExpression;
    private @Nullable String cronTimezone;
    /**
     * Bit mask of the primitives that were set: 1 is searchWithinMs, 2 executeEveryMs, 4
     * windowDelayMs and 8 useCronScheduling. A value of 0xf means all four are set.
     */
    private byte set$0;
    Builder() {
    }
    private Builder(NativeAnomalyEventProcessorConfig source) {
      this.type = source.type();
      this.subtypeConfig = source.subtypeConfig();
      this.streams = source.streams();
      this.streamCategories = source.streamCategories();
      this.filters = source.filters();
      this.searchWithinMs = source.searchWithinMs();
      this.executeEveryMs = source.executeEveryMs();
      this.windowDelayMs = source.windowDelayMs();
      this.useCronScheduling = source.useCronScheduling();
      this.cronExpression = source.cronExpression();
      this.cronTimezone = source.cronTimezone();
      // All four primitive bits are marked set, because the source config holds values for them.
      set$0 = (byte) 0xf;
    }
    @Override
    public NativeAnomalyEventProcessorConfig.Builder type(String type) {
      // Null is rejected at once with a NullPointerException naming the property, so build() never
      // sees a null that was passed in explicitly.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorConfig.Builder subtypeConfig(NativeAnomalyEventSubtypeConfig subtypeConfig) {
      if (subtypeConfig == null) {
        throw new NullPointerException("Null subtypeConfig");
      }
      this.subtypeConfig = subtypeConfig;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorConfig.Builder streams(Set<String> streams) {
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      this.streams = streams;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorConfig.Builder streamCategories(Set<String> streamCategories) {
      if (streamCategories == null) {
        throw new NullPointerException("Null streamCategories");
      }
      this.streamCategories = streamCategories;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorConfig.Builder filters(List<UsedSearchFilter> filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorConfig.Builder searchWithinMs(long searchWithinMs) {
      this.searchWithinMs = searchWithinMs;
      // Marks the property as set, so build() can tell an explicit 0 from a value that was never
      // given.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorConfig.Builder executeEveryMs(long executeEveryMs) {
      this.executeEveryMs = executeEveryMs;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorConfig.Builder windowDelayMs(long windowDelayMs) {
      this.windowDelayMs = windowDelayMs;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorConfig.Builder useCronScheduling(boolean useCronScheduling) {
      this.useCronScheduling = useCronScheduling;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorConfig.Builder cronExpression(@Nullable String cronExpression) {
      // The cron setters accept null and set no bit, so these properties may be left out.
      this.cronExpression = cronExpression;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorConfig.Builder cronTimezone(@Nullable String cronTimezone) {
      this.cronTimezone = cronTimezone;
      return this;
    }
    @Override
    public NativeAnomalyEventProcessorConfig build() {
      // Fails when any primitive bit is missing or any required object is null. For example, a
      // builder given everything except windowDelayMs has set$0 equal to 0xb, so build() throws
      // IllegalStateException "Missing required properties: windowDelayMs".
      if (set$0 != 0xf
          || this.type == null
          || this.subtypeConfig == null
          || this.streams == null
          || this.streamCategories == null
          || this.filters == null) {
        // Collects every missing property, each preceded by a space, so one failure names all the
        // gaps at once.
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.subtypeConfig == null) {
          missing.append(" subtypeConfig");
        }
        if (this.streams == null) {
          missing.append(" streams");
        }
        if (this.streamCategories == null) {
          missing.append(" streamCategories");
        }
        if (this.filters == null) {
          missing.append(" filters");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" searchWithinMs");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" executeEveryMs");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" windowDelayMs");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" useCronScheduling");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Collections are passed on as given, without copying, so the built config holds the same
      // instances the builder received.
      return new AutoValue_NativeAnomalyEventProcessorConfig(
          this.type,
          this.subtypeConfig,
          this.streams,
          this.streamCategories,
          this.filters,
          this.searchWithinMs,
          this.executeEveryMs,
          this.windowDelayMs,
          this.useCronScheduling,
          this.cronExpression,
          this.cronTimezone);
    }
  }

}
