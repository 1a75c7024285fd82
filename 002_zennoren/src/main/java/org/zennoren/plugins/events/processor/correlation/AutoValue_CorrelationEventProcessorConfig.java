/*
 * Immutable settings for a correlation event processor: event-definition sources, a search window
 * and a run interval in milliseconds, correlation rules, and optional cron scheduling with an
 * expression and a timezone. Instances come only from the nested Builder, whose build() checks
 * that every required property was set and otherwise throws IllegalStateException naming each
 * missing one. Two of the Jackson property names come from CorrelationConfig constants, so those
 * JSON names match that interface. equals and hashCode cover all eight properties and treat two
 * null cron fields as equal.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

final class AutoValue_CorrelationEventProcessorConfig extends CorrelationEventProcessorConfig {

  private final String type;

  private final List<CorrelationSource> sources;

  private final long searchWithinMs;

  private final long executeEveryMs;

  private final List<CorrelationRule> rules;

  private final boolean useCronScheduling;

  /**
   * Optional: the builder accepts null here and build() does not require it.
   */
  @Nullable
  private final String cronExpression;

  @Nullable
  private final String cronTimezone;

  /**
   * Private, so Builder.build() is the only way in; the lists are stored as the references the
   * builder received, so later changes to a caller's list show through this object.
   */
  private AutoValue_CorrelationEventProcessorConfig(
      String type,
      List<CorrelationSource> sources,
      long searchWithinMs,
      long executeEveryMs,
      List<CorrelationRule> rules,
      boolean useCronScheduling,
      @Nullable String cronExpression,
      @Nullable String cronTimezone) {
    this.type = type;
    this.sources = sources;
    this.searchWithinMs = searchWithinMs;
    this.executeEveryMs = executeEveryMs;
    this.rules = rules;
    this.useCronScheduling = useCronScheduling;
    this.cronExpression = cronExpression;
    this.cronTimezone = cronTimezone;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("sources")
  @Override
  public List<CorrelationSource> sources() {
    return sources;
  }

  /**
   * The JSON name comes from CorrelationConfig.FIELD_SEARCH_WITHIN_MS, keeping it in step with the
   * interface this class's accessors also satisfy.
   */
  @JsonProperty(CorrelationConfig.FIELD_SEARCH_WITHIN_MS)
  @Override
  public long searchWithinMs() {
    return searchWithinMs;
  }

  @JsonProperty("execute_every_ms")
  @Override
  public long executeEveryMs() {
    return executeEveryMs;
  }

  @JsonProperty(CorrelationConfig.FIELD_RULES)
  @Override
  public List<CorrelationRule> rules() {
    return rules;
  }

  @JsonProperty("use_cron_scheduling")
  @Override
  public boolean useCronScheduling() {
    return useCronScheduling;
  }

  @JsonProperty("cron_expression")
  @Nullable
  @Override
  public String cronExpression() {
    return cronExpression;
  }

  @JsonProperty("cron_timezone")
  @Nullable
  @Override
  public String cronTimezone() {
    return cronTimezone;
  }

  @Override
  public String toString() {
    return "CorrelationEventProcessorConfig{"
        + "type=" + type + ", "
        + "sources=" + sources + ", "
        + "searchWithinMs=" + searchWithinMs + ", "
        + "executeEveryMs=" + executeEveryMs + ", "
        + "rules=" + rules + ", "
        + "useCronScheduling=" + useCronScheduling + ", "
        + "cronExpression=" + cronExpression + ", "
        + "cronTimezone=" + cronTimezone
        + "}";
  }

  /**
   * Accepts any CorrelationEventProcessorConfig and reads the other side through its accessors, so
   * a different implementation holding the same values compares equal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CorrelationEventProcessorConfig) {
      CorrelationEventProcessorConfig that = (CorrelationEventProcessorConfig) o;
      return this.type.equals(that.type())
          && this.sources.equals(that.sources())
          && this.searchWithinMs == that.searchWithinMs()
          && this.executeEveryMs == that.executeEveryMs()
          && this.rules.equals(that.rules())
          && this.useCronScheduling == that.useCronScheduling()
          && (this.cronExpression == null ? that.cronExpression() == null : this.cronExpression.equals(that.cronExpression()))
          && (this.cronTimezone == null ? that.cronTimezone() == null : this.cronTimezone.equals(that.cronTimezone()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in the next property's hash, so the result
    // depends on property order; it uses the same properties as equals so equal objects hash
    // alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.sources.hashCode();
    h$ *= 1000003;
    // Folds the high 32 bits of the long onto the low 32; for 60000 the high half is 0, so 60000
    // is what gets mixed in.
    h$ ^= (int) ((this.searchWithinMs >>> 32) ^ this.searchWithinMs);
    h$ *= 1000003;
    h$ ^= (int) ((this.executeEveryMs >>> 32) ^ this.executeEveryMs);
    h$ *= 1000003;
    h$ ^= this.rules.hashCode();
    h$ *= 1000003;
    // 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
    h$ ^= this.useCronScheduling ? 1231 : 1237;
    h$ *= 1000003;
    // A null cron field contributes 0, matching equals, which treats two nulls as equal.
    h$ ^= (cronExpression == null) ? 0 : this.cronExpression.hashCode();
    h$ *= 1000003;
    h$ ^= (cronTimezone == null) ? 0 : this.cronTimezone.hashCode();
    return h$;
  }

  /**
   * Reference properties use null to mean unset; primitives cannot, so their setting is tracked in
   * set$0.
   */
  static final class Builder extends CorrelationEventProcessorConfig.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable List<CorrelationSource> sources;
    private long searchWithinMs;
    private long executeEveryMs;
    private @org.jspecify.annotations.Nullable List<CorrelationRule> rules;
    private boolean useCronScheduling;
    private String cronExpression;
    private String cronTimezone;
    /**
     * Bit 1 marks searchWithinMs, bit 2 executeEveryMs and bit 4 useCronScheduling; all three set
     * gives 7. Calling useCronScheduling(false) still counts, since the default false alone does
     * not.
     */
    private byte set$0;
    @Override
    public CorrelationEventProcessorConfig.Builder type(String type) {
      // Null is refused here, so a null field in build() can only mean the setter was never
      // called.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public CorrelationEventProcessorConfig.Builder sources(List<CorrelationSource> sources) {
      if (sources == null) {
        throw new NullPointerException("Null sources");
      }
      this.sources = sources;
      return this;
    }
    @Override
    public CorrelationEventProcessorConfig.Builder searchWithinMs(long searchWithinMs) {
      this.searchWithinMs = searchWithinMs;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public CorrelationEventProcessorConfig.Builder executeEveryMs(long executeEveryMs) {
      this.executeEveryMs = executeEveryMs;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public CorrelationEventProcessorConfig.Builder rules(List<CorrelationRule> rules) {
      if (rules == null) {
        throw new NullPointerException("Null rules");
      }
      this.rules = rules;
      return this;
    }
    @Override
    public CorrelationEventProcessorConfig.Builder useCronScheduling(boolean useCronScheduling) {
      this.useCronScheduling = useCronScheduling;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public CorrelationEventProcessorConfig.Builder cronExpression(String cronExpression) {
      this.cronExpression = cronExpression;
      return this;
    }
    @Override
    public CorrelationEventProcessorConfig.Builder cronTimezone(String cronTimezone) {
      this.cronTimezone = cronTimezone;
      return this;
    }
    @Override
    public CorrelationEventProcessorConfig build() {
      // Requires all three primitive flags and the three non-null references; the cron fields are
      // not checked.
      if (set$0 == 7
          && this.type != null
          && this.sources != null
          && this.rules != null) {
        return new AutoValue_CorrelationEventProcessorConfig(
            this.type,
            this.sources,
            this.searchWithinMs,
            this.executeEveryMs,
            this.rules,
            this.useCronScheduling,
            this.cronExpression,
            this.cronTimezone);
      }
      // Lists every unset required property in declaration order; with only type and sources set
      // the message is "Missing required properties: searchWithinMs executeEveryMs rules
      // useCronScheduling".
      StringBuilder missing = new StringBuilder();
      if (this.type == null) {
        missing.append(" type");
      }
      if (this.sources == null) {
        missing.append(" sources");
      }
      if ((set$0 & 1) == 0) {
        missing.append(" searchWithinMs");
      }
      if ((set$0 & 2) == 0) {
        missing.append(" executeEveryMs");
      }
      if (this.rules == null) {
        missing.append(" rules");
      }
      if ((set$0 & 4) == 0) {
        missing.append(" useCronScheduling");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
