/*
 * Holds the immutable values of an asset event definition's config: the type, the subtype config,
 * an optional asset type, search and execution intervals in milliseconds, and optional cron
 * settings. Values are made only through the nested Builder, whose `build()` checks that each
 * required property was set before calling the private constructor. `toBuilder()` seeds a new
 * builder from an existing value. Equality and hashing cover all eight properties, so two configs
 * with the same field values are interchangeable, for example as map keys.
 */
package org.zennoren.plugins.securityapp.asset.processor;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.asset.processor.model.AssetEventSubtypeConfig;

@SuppressWarnings("Nullness")
final class AutoValue_AssetEventProcessorConfig extends AssetEventProcessorConfig {

  private final String type;

  private final AssetEventSubtypeConfig subtypeConfig;

  @Nullable
  private final String assetType;

  private final long searchWithinMs;

  private final long executeEveryMs;

  private final boolean useCronScheduling;

  @Nullable
  private final String cronExpression;

  @Nullable
  private final String cronTimezone;

  /**
   * This constructor is reached only from `Builder.build()`, after the required-property check has
   * passed.
   */
  private AutoValue_AssetEventProcessorConfig(
      String type,
      AssetEventSubtypeConfig subtypeConfig,
      @Nullable String assetType,
      long searchWithinMs,
      long executeEveryMs,
      boolean useCronScheduling,
      @Nullable String cronExpression,
      @Nullable String cronTimezone) {
    this.type = type;
    this.subtypeConfig = subtypeConfig;
    this.assetType = assetType;
    this.searchWithinMs = searchWithinMs;
    this.executeEveryMs = executeEveryMs;
    this.useCronScheduling = useCronScheduling;
    this.cronExpression = cronExpression;
    this.cronTimezone = cronTimezone;
  }

  /**
   * These JSON names give the serialized shape of the config, for example "search_within_ms" for
   * `searchWithinMs`.
   */
  @JsonProperty(value = "type") @Override public String type() { return type; }

  @JsonProperty(value = "subtype_config") @Override public AssetEventSubtypeConfig subtypeConfig() { return subtypeConfig; }

  @JsonProperty(value = "asset_type") @Override public @Nullable String assetType() { return assetType; }

  @JsonProperty(value = "search_within_ms") @Override public long searchWithinMs() { return searchWithinMs; }

  @JsonProperty(value = "execute_every_ms") @Override public long executeEveryMs() { return executeEveryMs; }

  @JsonProperty(value = "use_cron_scheduling") @Override public boolean useCronScheduling() { return useCronScheduling; }

  @JsonProperty(value = "cron_expression") @Override public @Nullable String cronExpression() { return cronExpression; }

  @JsonProperty(value = "cron_timezone") @Override public @Nullable String cronTimezone() { return cronTimezone; }

  @Override
  public String toString() {
    return "AssetEventProcessorConfig{"
        + "type=" + type + ", "
        + "subtypeConfig=" + subtypeConfig + ", "
        + "assetType=" + assetType + ", "
        + "searchWithinMs=" + searchWithinMs + ", "
        + "executeEveryMs=" + executeEveryMs + ", "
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
    // Any `AssetEventProcessorConfig` can be equal to this one, not only this class, because the
    // other side is read through its accessors.
    if (o instanceof AssetEventProcessorConfig) {
      AssetEventProcessorConfig that = (AssetEventProcessorConfig) o;
      // Nullable fields count as equal when both are null, or when `equals` holds between them.
      // Primitives are compared with ==.
      return this.type.equals(that.type())
           && this.subtypeConfig.equals(that.subtypeConfig())
           && (this.assetType == null ? that.assetType() == null : this.assetType.equals(that.assetType()))
           && this.searchWithinMs == that.searchWithinMs()
           && this.executeEveryMs == that.executeEveryMs()
           && this.useCronScheduling == that.useCronScheduling()
           && (this.cronExpression == null ? that.cronExpression() == null : this.cronExpression.equals(that.cronExpression()))
           && (this.cronTimezone == null ? that.cronTimezone() == null : this.cronTimezone.equals(that.cronTimezone()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash starts at 1. For each property in declaration order, it multiplies by 1000003 and
    // then XORs in that property's hash, so the field order affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= subtypeConfig.hashCode();
    h$ *= 1000003;
    h$ ^= (assetType == null) ? 0 : assetType.hashCode();
    h$ *= 1000003;
    // Each long is folded to an int by XORing its high 32 bits into its low 32 bits. For example,
    // 60000 has high bits of zero and contributes 60000.
    h$ ^= (int) ((searchWithinMs >>> 32) ^ searchWithinMs);
    h$ *= 1000003;
    h$ ^= (int) ((executeEveryMs >>> 32) ^ executeEveryMs);
    h$ *= 1000003;
    // The booleans contribute 1231 or 1237, the same values `Boolean.hashCode` uses.
    h$ ^= useCronScheduling ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (cronExpression == null) ? 0 : cronExpression.hashCode();
    h$ *= 1000003;
    h$ ^= (cronTimezone == null) ? 0 : cronTimezone.hashCode();
    return h$;
  }

  @Override
  public AssetEventProcessorConfig.Builder toBuilder() {
    return new AutoValue_AssetEventProcessorConfig.Builder(this);
  }

  static final class Builder extends AssetEventProcessorConfig.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable AssetEventSubtypeConfig subtypeConfig;
    private String assetType;
    private long searchWithinMs;
    private long executeEveryMs;
    private boolean useCronScheduling;
    private String cronExpression;
    private String cronTimezone;
    /**
     * `set$0` records which primitive properties have been set, since a primitive has no null to
     * mark "unset". Bit 1 stands for `searchWithinMs`, 2 for `executeEveryMs` and 4 for
     * `useCronScheduling`.
     */
    private byte set$0;
    Builder() {
    }
    Builder(AssetEventProcessorConfig source) {
      this.type = source.type();
      this.subtypeConfig = source.subtypeConfig();
      this.assetType = source.assetType();
      this.searchWithinMs = source.searchWithinMs();
      this.executeEveryMs = source.executeEveryMs();
      this.useCronScheduling = source.useCronScheduling();
      this.cronExpression = source.cronExpression();
      this.cronTimezone = source.cronTimezone();
      // This builder is copied from an existing config, so all three primitive bits are marked set
      // (1|2|4 = 7).
      set$0 = (byte) 7;
    }
    @Override
    public AssetEventProcessorConfig.Builder type(String type) {
      // Required reference properties reject null when they are set, which means `build()` can
      // treat a null field as "never set".
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public AssetEventProcessorConfig.Builder subtypeConfig(AssetEventSubtypeConfig subtypeConfig) {
      if (subtypeConfig == null) {
        throw new NullPointerException("Null subtypeConfig");
      }
      this.subtypeConfig = subtypeConfig;
      return this;
    }
    /**
     * Optional properties accept null and do not touch `set$0`.
     */
    @Override
    public AssetEventProcessorConfig.Builder assetType(String assetType) {
      this.assetType = assetType;
      return this;
    }
    @Override
    public AssetEventProcessorConfig.Builder searchWithinMs(long searchWithinMs) {
      this.searchWithinMs = searchWithinMs;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public AssetEventProcessorConfig.Builder executeEveryMs(long executeEveryMs) {
      this.executeEveryMs = executeEveryMs;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public AssetEventProcessorConfig.Builder useCronScheduling(boolean useCronScheduling) {
      this.useCronScheduling = useCronScheduling;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public AssetEventProcessorConfig.Builder cronExpression(String cronExpression) {
      this.cronExpression = cronExpression;
      return this;
    }
    @Override
    public AssetEventProcessorConfig.Builder cronTimezone(String cronTimezone) {
      this.cronTimezone = cronTimezone;
      return this;
    }
    @Override
    public AssetEventProcessorConfig build() {
      // `build()` fails if any required reference field is still null or any of the three bits is
      // missing.
      if (this.type == null || this.subtypeConfig == null || (set$0 & 1) == 0 || (set$0 & 2) == 0 || (set$0 & 4) == 0) {
        // The message lists every missing property, not just the first. For example, a builder
        // with only `type` and `subtypeConfig` set throws "Missing required properties:
        // searchWithinMs executeEveryMs useCronScheduling".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.subtypeConfig == null) {
          missing.append(" subtypeConfig");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" searchWithinMs");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" executeEveryMs");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" useCronScheduling");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AssetEventProcessorConfig(
          this.type,
          this.subtypeConfig,
          this.assetType,
          this.searchWithinMs,
          this.executeEveryMs,
          this.useCronScheduling,
          this.cronExpression,
          this.cronTimezone);
    }
  }

}
