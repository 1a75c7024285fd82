/*
 * Holds an immutable adapter configuration that is assembled through the nested Builder, which is
 * also the builder named for JSON deserialization on the parent Config. The type and feedType
 * setters reject null at once. refreshInterval is a primitive long, so a bit flag tracks whether
 * it was set. build() reports every missing required property in one exception.
 * caseInsensitiveLookup starts as an empty Optional, so leaving it out is allowed. equals and
 * hashCode cover all four properties.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_URLhausDataAdapter_Config extends URLhausDataAdapter.Config {

  private final String type;

  private final @NotEmpty FeedType feedType;

  private final @Min(value = 300) long refreshInterval;

  /**
   * Empty when the flag was never set; the adapter then reads it as false through
   * isCaseInsensitiveLookup.
   */
  private final Optional<Boolean> caseInsensitiveLookup;

  private AutoValue_URLhausDataAdapter_Config(
      String type,
      @NotEmpty FeedType feedType,
      @Min(value = 300) long refreshInterval,
      Optional<Boolean> caseInsensitiveLookup) {
    this.type = type;
    this.feedType = feedType;
    this.refreshInterval = refreshInterval;
    this.caseInsensitiveLookup = caseInsensitiveLookup;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("feed_type")
  @NotEmpty
  @Override
  public FeedType feedType() {
    return feedType;
  }

  @JsonProperty("refresh_interval")
  @Min(value = 300)
  @Override
  public long refreshInterval() {
    return refreshInterval;
  }

  @JsonProperty("case_insensitive_lookup")
  @Override
  public Optional<Boolean> caseInsensitiveLookup() {
    return caseInsensitiveLookup;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "feedType=" + feedType + ", "
        + "refreshInterval=" + refreshInterval + ", "
        + "caseInsensitiveLookup=" + caseInsensitiveLookup
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Config implementation, not only this class, because it compares through the
    // accessors.
    if (o instanceof URLhausDataAdapter.Config) {
      URLhausDataAdapter.Config that = (URLhausDataAdapter.Config) o;
      return this.type.equals(that.type())
          && this.feedType.equals(that.feedType())
          && this.refreshInterval == that.refreshInterval()
          && this.caseInsensitiveLookup.equals(that.caseInsensitiveLookup());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each property is mixed in by multiplying the running value by 1000003 and XOR-ing the
    // property hash, so the order of the properties affects the result.
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= feedType.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit interval into 32 bits by XOR-ing its high and low halves; for 300 the high
    // half is 0, so 300 is mixed in unchanged.
    h$ ^= (int) ((refreshInterval >>> 32) ^ refreshInterval);
    h$ *= 1000003;
    h$ ^= caseInsensitiveLookup.hashCode();
    return h$;
  }

  static final class Builder extends URLhausDataAdapter.Config.Builder {
    private @Nullable String type;
    private @NotEmpty @Nullable FeedType feedType;
    private @Min(value = 300) long refreshInterval;
    private Optional<Boolean> caseInsensitiveLookup = Optional.empty();
    /**
     * Bit 1 records whether refreshInterval was set, since the long field defaults to 0 and an
     * explicit 0 could not otherwise be told apart from an unset value.
     */
    private byte set$0;
    @Override
    public URLhausDataAdapter.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public URLhausDataAdapter.Config.Builder feedType(FeedType feedType) {
      if (feedType == null) {
        throw new NullPointerException("Null feedType");
      }
      this.feedType = feedType;
      return this;
    }
    @Override
    public URLhausDataAdapter.Config.Builder refreshInterval(long refreshInterval) {
      this.refreshInterval = refreshInterval;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public URLhausDataAdapter.Config.Builder caseInsensitiveLookup(Boolean caseInsensitiveLookup) {
      // Optional.of throws NullPointerException on null, so a null argument fails here rather than
      // leaving the flag empty.
      this.caseInsensitiveLookup = Optional.of(caseInsensitiveLookup);
      return this;
    }
    @Override
    public URLhausDataAdapter.Config build() {
      // Only presence is checked here; the @Min(300) bound is not enforced, and doStart checks it
      // separately. Example: a builder given type and feedType but no refreshInterval leaves set$0
      // at 0 and throws "Missing required properties: refreshInterval".
      if (set$0 != 1
          || type == null
          || feedType == null) {
        StringBuilder missing = new StringBuilder();
        if (type == null) {
          missing.append(" type");
        }
        if (feedType == null) {
          missing.append(" feedType");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" refreshInterval");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_URLhausDataAdapter_Config(
          this.type,
          this.feedType,
          this.refreshInterval,
          this.caseInsensitiveLookup);
    }
  }

}
