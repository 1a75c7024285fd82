/*
 * Immutable value class for DataLakeArchivingConfiguration. It holds an optional id, an enabled
 * flag, a required stream id and an optional retention time, and its accessors carry the Jackson
 * and MongoJack mappings so the id is stored as a Mongo ObjectId. Instances are created only
 * through the nested Builder. Its build() rejects a missing enabled flag or stream id, and
 * toBuilder() copies an existing value back into a Builder for changes. equals and hashCode cover
 * all four properties and treat two null ids or two null retention times as equal.
 */
package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

@SuppressWarnings("auto")
final class AutoValue_DataLakeArchivingConfiguration extends DataLakeArchivingConfiguration {
  @Nullable
  private final String id;
  /**
   * A primitive, so "not set" cannot be shown here; the Builder tracks that separately in set$0.
   */
  private final boolean enabled;
  /**
   * Never null, because the only caller of the constructor is build(), which refuses a null stream
   * id; equals and hashCode depend on this.
   */
  private final String streamId;
  @Nullable
  private final Duration retentionTime;

  private AutoValue_DataLakeArchivingConfiguration(
      @Nullable String id,
      boolean enabled,
      String streamId,
      @Nullable Duration retentionTime) {
    this.id = id;
    this.enabled = enabled;
    this.streamId = streamId;
    this.retentionTime = retentionTime;
  }

  @Override
  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  public String id() {
    return id;
  }

  @Override
  @JsonProperty("enabled")
  public boolean enabled() {
    return enabled;
  }

  @Override
  @JsonProperty("stream_id")
  public String streamId() {
    return streamId;
  }

  @Override
  @JsonProperty("retention_time")
  @Nullable
  public Duration retentionTime() {
    return retentionTime;
  }

  @Override
  public String toString() {
    return "DataLakeArchivingConfiguration{"
        + "id=" + id + ", "
        + "enabled=" + enabled + ", "
        + "streamId=" + streamId + ", "
        + "retentionTime=" + retentionTime
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Matches any DataLakeArchivingConfiguration, not just this class, and reads the other side
    // through its accessors, so any subclass with the same four values compares equal.
    if (o instanceof DataLakeArchivingConfiguration that) {
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.enabled == that.enabled()
          && this.streamId.equals(that.streamId())
          && (this.retentionTime == null ? that.retentionTime() == null : this.retentionTime.equals(that.retentionTime()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and then XORs in one property's hash, so
    // the same values in a different order would give a different result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= streamId.hashCode();
    h$ *= 1000003;
    h$ ^= (retentionTime == null) ? 0 : retentionTime.hashCode();
    return h$;
  }

  @Override
  public DataLakeArchivingConfiguration.Builder toBuilder() {
    return new AutoValue_DataLakeArchivingConfiguration.Builder(this);
  }

  static final class Builder extends DataLakeArchivingConfiguration.Builder {
    private String id;
    private boolean enabled;
    private @org.jspecify.annotations.Nullable String streamId;
    private Duration retentionTime;
    /**
     * Bit 0 records that enabled(...) was called. For example, new Builder().streamId("s").build()
     * leaves set$0 at 0 and fails with "Missing required properties: enabled".
     */
    private byte set$0;

    Builder() {
    }

    Builder(DataLakeArchivingConfiguration source) {
      this.id = source.id();
      this.enabled = source.enabled();
      this.streamId = source.streamId();
      this.retentionTime = source.retentionTime();
      // The source already has every property, so the enabled bit starts set and build() can
      // succeed without further calls.
      set$0 = (byte) 1;
    }

    @Override
    public DataLakeArchivingConfiguration.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }

    @Override
    public DataLakeArchivingConfiguration.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      set$0 |= 1;
      return this;
    }

    @Override
    public DataLakeArchivingConfiguration.Builder streamId(String streamId) {
      // Fails at once on null, so build() can only see a null streamId when the setter was never
      // called.
      if (streamId == null) {
        throw new NullPointerException("Null streamId");
      }
      this.streamId = streamId;
      return this;
    }

    @Override
    public DataLakeArchivingConfiguration.Builder retentionTime(Duration retentionTime) {
      // Unlike streamId, null is accepted here and simply clears the retention time.
      this.retentionTime = retentionTime;
      return this;
    }

    @Override
    public DataLakeArchivingConfiguration build() {
      // Both missing parts are collected into one message; for example, an empty Builder fails
      // with "Missing required properties: enabled streamId".
      if (set$0 != 1
          || streamId == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" enabled");
        }
        if (streamId == null) {
          missing.append(" streamId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_DataLakeArchivingConfiguration(
          this.id,
          this.enabled,
          this.streamId,
          this.retentionTime);
    }
  }

}
