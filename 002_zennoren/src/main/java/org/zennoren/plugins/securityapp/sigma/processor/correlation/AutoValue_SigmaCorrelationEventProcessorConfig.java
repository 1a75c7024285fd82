/*
 * Holds the settings of a Sigma correlation event processor as an immutable value and builds it
 * through a nested Builder that refuses to finish until every required property is present. Values
 * flow from the Builder's setters into its fields, then build() checks them and passes them to the
 * private constructor, which is the only place instances are made. Accessors expose each value
 * under a snake_case JSON name. equals and hashCode cover all eleven properties, so two configs
 * with the same values compare equal whatever their concrete class.
 */
package org.zennoren.plugins.securityapp.sigma.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.events.processor.correlation.CorrelationRule;
import org.zennoren.plugins.events.processor.correlation.CorrelationSource;

/**
 * Instances come only from Builder.build(), so the constructor does no null checks of its own; the
 * required non-null fields rely on the Builder having rejected nulls.
 */
final class AutoValue_SigmaCorrelationEventProcessorConfig extends SigmaCorrelationEventProcessorConfig {

  private final String type;

  private final String sigmaRuleId;

  /**
   * May be null; the builder never checks it, and equals and hashCode treat null as a value of its
   * own.
   */
  private final @Nullable String sigmaRuleSourceId;

  /**
   * Stored as the reference passed in, so equality and hashing read the set's contents at the time
   * they run.
   */
  private final Set<String> groupBy;

  private final List<CorrelationSource> sources;

  private final long searchWithinMs;

  private final long executeEveryMs;

  private final List<CorrelationRule> rules;

  private final boolean useCronScheduling;

  /**
   * Optional like cronTimezone; neither is required even when useCronScheduling is true, since
   * build() checks only that the flag was set, not its value.
   */
  private final @Nullable String cronExpression;

  private final @Nullable String cronTimezone;

  private AutoValue_SigmaCorrelationEventProcessorConfig(
      String type,
      String sigmaRuleId,
      @Nullable String sigmaRuleSourceId,
      Set<String> groupBy,
      List<CorrelationSource> sources,
      long searchWithinMs,
      long executeEveryMs,
      List<CorrelationRule> rules,
      boolean useCronScheduling,
      @Nullable String cronExpression,
      @Nullable String cronTimezone) {
    this.type = type;
    this.sigmaRuleId = sigmaRuleId;
    this.sigmaRuleSourceId = sigmaRuleSourceId;
    this.groupBy = groupBy;
    this.sources = sources;
    this.searchWithinMs = searchWithinMs;
    this.executeEveryMs = executeEveryMs;
    this.rules = rules;
    this.useCronScheduling = useCronScheduling;
    this.cronExpression = cronExpression;
    this.cronTimezone = cronTimezone;
  }

  /**
   * These JSON names fix the serialized field names; renaming a method leaves the wire format
   * unchanged, but changing a value here changes it.
   */
  @JsonProperty(value = "type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "sigma_rule_id")
  @Override
  public String sigmaRuleId() {
    return sigmaRuleId;
  }

  @JsonProperty(value = "sigma_rule_source_id")
  @Override
  public @Nullable String sigmaRuleSourceId() {
    return sigmaRuleSourceId;
  }

  @JsonProperty(value = "group_by")
  @Override
  public Set<String> groupBy() {
    return groupBy;
  }

  @JsonProperty(value = "sources")
  @Override
  public List<CorrelationSource> sources() {
    return sources;
  }

  @JsonProperty(value = "search_within_ms")
  @Override
  public long searchWithinMs() {
    return searchWithinMs;
  }

  @JsonProperty(value = "execute_every_ms")
  @Override
  public long executeEveryMs() {
    return executeEveryMs;
  }

  @JsonProperty(value = "rules")
  @Override
  public List<CorrelationRule> rules() {
    return rules;
  }

  @JsonProperty(value = "use_cron_scheduling")
  @Override
  public boolean useCronScheduling() {
    return useCronScheduling;
  }

  @JsonProperty(value = "cron_expression")
  @Override
  public @Nullable String cronExpression() {
    return cronExpression;
  }

  @JsonProperty(value = "cron_timezone")
  @Override
  public @Nullable String cronTimezone() {
    return cronTimezone;
  }

  @Override
  public String toString() {
    return "SigmaCorrelationEventProcessorConfig{"
        + "type=" + type + ", "
        + "sigmaRuleId=" + sigmaRuleId + ", "
        + "sigmaRuleSourceId=" + sigmaRuleSourceId + ", "
        + "groupBy=" + groupBy + ", "
        + "sources=" + sources + ", "
        + "searchWithinMs=" + searchWithinMs + ", "
        + "executeEveryMs=" + executeEveryMs + ", "
        + "rules=" + rules + ", "
        + "useCronScheduling=" + useCronScheduling + ", "
        + "cronExpression=" + cronExpression + ", "
        + "cronTimezone=" + cronTimezone
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SigmaCorrelationEventProcessorConfig and reads the other side through its
    // accessors, so equality does not depend on the other object being this class.
    if (o instanceof SigmaCorrelationEventProcessorConfig) {
      SigmaCorrelationEventProcessorConfig that = (SigmaCorrelationEventProcessorConfig) o;
      return this.type.equals(that.type())
          && this.sigmaRuleId.equals(that.sigmaRuleId())
          && (this.sigmaRuleSourceId == null ? that.sigmaRuleSourceId() == null : this.sigmaRuleSourceId.equals(that.sigmaRuleSourceId()))
          && this.groupBy.equals(that.groupBy())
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
    // Starts at 1 and, for each property in declaration order, multiplies by 1000003 and then XORs
    // in that property's hash. Every field, including nulls counted as 0, affects the result, and
    // equal configs hash equally.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.sigmaRuleId.hashCode();
    h$ *= 1000003;
    h$ ^= (sigmaRuleSourceId == null) ? 0 : this.sigmaRuleSourceId.hashCode();
    h$ *= 1000003;
    h$ ^= this.groupBy.hashCode();
    h$ *= 1000003;
    h$ ^= this.sources.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit long into an int by XORing its high 32 bits with its low 32 bits, the same
    // mixing Long.hashCode uses.
    h$ ^= (int) ((searchWithinMs >>> 32) ^ searchWithinMs);
    h$ *= 1000003;
    h$ ^= (int) ((executeEveryMs >>> 32) ^ executeEveryMs);
    h$ *= 1000003;
    h$ ^= this.rules.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= useCronScheduling ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (cronExpression == null) ? 0 : this.cronExpression.hashCode();
    h$ *= 1000003;
    h$ ^= (cronTimezone == null) ? 0 : this.cronTimezone.hashCode();
    return h$;
  }

  /**
   * Collects properties one at a time; reference properties start null and primitive ones start at
   * their defaults, so set$0 records which primitives were actually set.
   */
  static final class Builder extends SigmaCorrelationEventProcessorConfig.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String sigmaRuleId;
    private @Nullable String sigmaRuleSourceId;
    private @org.jspecify.annotations.Nullable Set<String> groupBy;
    private @org.jspecify.annotations.Nullable List<CorrelationSource> sources;
    private long searchWithinMs;
    private long executeEveryMs;
    private @org.jspecify.annotations.Nullable List<CorrelationRule> rules;
    private boolean useCronScheduling;
    private @Nullable String cronExpression;
    private @Nullable String cronTimezone;
    /**
     * Bit 1 marks searchWithinMs, bit 2 executeEveryMs and bit 4 useCronScheduling. A zero or
     * false value is legal, so without these bits an unset primitive could not be told apart from
     * one set to its default.
     */
    private byte set$0;

    @Override
    public SigmaCorrelationEventProcessorConfig.Builder type(String type) {
      // Required properties fail fast with NullPointerException at the setter instead of waiting
      // for build().
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorConfig.Builder sigmaRuleId(String sigmaRuleId) {
      if (sigmaRuleId == null) {
        throw new NullPointerException("Null sigmaRuleId");
      }
      this.sigmaRuleId = sigmaRuleId;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorConfig.Builder sigmaRuleSourceId(@Nullable String sigmaRuleSourceId) {
      // No null check: this property is optional, and passing null leaves it unset.
      this.sigmaRuleSourceId = sigmaRuleSourceId;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorConfig.Builder groupBy(Set<String> groupBy) {
      if (groupBy == null) {
        throw new NullPointerException("Null groupBy");
      }
      this.groupBy = groupBy;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorConfig.Builder sources(List<CorrelationSource> sources) {
      if (sources == null) {
        throw new NullPointerException("Null sources");
      }
      this.sources = sources;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorConfig.Builder searchWithinMs(long searchWithinMs) {
      this.searchWithinMs = searchWithinMs;
      // Marks searchWithinMs as set; calling the setter again keeps the bit on and only replaces
      // the value.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorConfig.Builder executeEveryMs(long executeEveryMs) {
      this.executeEveryMs = executeEveryMs;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorConfig.Builder rules(List<CorrelationRule> rules) {
      if (rules == null) {
        throw new NullPointerException("Null rules");
      }
      this.rules = rules;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorConfig.Builder useCronScheduling(boolean useCronScheduling) {
      this.useCronScheduling = useCronScheduling;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorConfig.Builder cronExpression(@Nullable String cronExpression) {
      this.cronExpression = cronExpression;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorConfig.Builder cronTimezone(@Nullable String cronTimezone) {
      this.cronTimezone = cronTimezone;
      return this;
    }

    @Override
    public SigmaCorrelationEventProcessorConfig build() {
      // All three primitives set gives 1|2|4 = 7; any smaller value means at least one was
      // skipped.
      if (set$0 != 7
          || this.type == null
          || this.sigmaRuleId == null
          || this.groupBy == null
          || this.sources == null
          || this.rules == null) {
        // Lists every missing property, not just the first. For example, a builder with only type,
        // rules and searchWithinMs set (set$0 = 1) reports "Missing required properties:
        // sigmaRuleId groupBy sources executeEveryMs useCronScheduling".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.sigmaRuleId == null) {
          missing.append(" sigmaRuleId");
        }
        if (this.groupBy == null) {
          missing.append(" groupBy");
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
      return new AutoValue_SigmaCorrelationEventProcessorConfig(
          this.type,
          this.sigmaRuleId,
          this.sigmaRuleSourceId,
          this.groupBy,
          this.sources,
          this.searchWithinMs,
          this.executeEveryMs,
          this.rules,
          this.useCronScheduling,
          this.cronExpression,
          this.cronTimezone);
    }
  }

}
