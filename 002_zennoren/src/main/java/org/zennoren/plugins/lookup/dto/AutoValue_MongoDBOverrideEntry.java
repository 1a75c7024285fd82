/*
 * Immutable implementation of MongoDBOverrideEntry: a key and a single value tied to a data
 * adapter id, with an optional id and an optional mapped data adapter id. The nested Builder
 * rejects null for the three required properties at their setters and lists every one still
 * missing at build. equals compares against any MongoDBOverrideEntry through its accessors, and
 * hashCode mixes the same five fields, so equal entries hash alike.
 */
package org.zennoren.plugins.lookup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

final class AutoValue_MongoDBOverrideEntry extends MongoDBOverrideEntry {

  private final @Nullable String id;

  private final String dataAdapterId;

  private final @Nullable String mappedDataAdapterId;

  private final String key;

  private final String value;

  private AutoValue_MongoDBOverrideEntry(
      @Nullable String id,
      String dataAdapterId,
      @Nullable String mappedDataAdapterId,
      String key,
      String value) {
    this.id = id;
    this.dataAdapterId = dataAdapterId;
    // Besides id, mappedDataAdapterId is the only field that may be null; the other three are
    // non-null once built.
    this.mappedDataAdapterId = mappedDataAdapterId;
    this.key = key;
    this.value = value;
  }

  @JsonProperty("id")
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("data_adapter_id")
  @Override
  public String dataAdapterId() {
    return dataAdapterId;
  }

  @JsonProperty("mapped_data_adapter_id")
  @Nullable
  @Override
  public String mappedDataAdapterId() {
    return mappedDataAdapterId;
  }

  @JsonProperty("key")
  @Override
  public String key() {
    return key;
  }

  @JsonProperty("value")
  @Override
  public String value() {
    return value;
  }

  @Override
  public String toString() {
    return "MongoDBOverrideEntry{"
        + "id=" + id + ", "
        + "dataAdapterId=" + dataAdapterId + ", "
        + "mappedDataAdapterId=" + mappedDataAdapterId + ", "
        + "key=" + key + ", "
        + "value=" + value
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MongoDBOverrideEntry) {
      MongoDBOverrideEntry that = (MongoDBOverrideEntry) o;
      // id and mappedDataAdapterId are compared null-safely; the other three are compared directly
      // because build requires them.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.dataAdapterId.equals(that.dataAdapterId())
          && (this.mappedDataAdapterId == null ? that.mappedDataAdapterId() == null : this.mappedDataAdapterId.equals(that.mappedDataAdapterId()))
          && this.key.equals(that.key())
          && this.value.equals(that.value());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each field in the same order as equals, multiply by 1000003 and then XOR in the field's
    // hash, with null counting as 0. When a field is added, keep this in step with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= dataAdapterId.hashCode();
    h$ *= 1000003;
    h$ ^= (mappedDataAdapterId == null) ? 0 : mappedDataAdapterId.hashCode();
    h$ *= 1000003;
    h$ ^= key.hashCode();
    h$ *= 1000003;
    h$ ^= value.hashCode();
    return h$;
  }

  static final class Builder extends MongoDBOverrideEntry.Builder {
    private @Nullable String id;
    /**
     * Required fields are nullable here only to mark them as not yet set.
     */
    private @Nullable String dataAdapterId;
    private @Nullable String mappedDataAdapterId;
    private @Nullable String key;
    private @Nullable String value;
    Builder() {
    }
    @Override
    public MongoDBOverrideEntry.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public MongoDBOverrideEntry.Builder dataAdapterId(String dataAdapterId) {
      // A null dataAdapterId fails at this call rather than later at build.
      if (dataAdapterId == null) {
        throw new NullPointerException("Null dataAdapterId");
      }
      this.dataAdapterId = dataAdapterId;
      return this;
    }
    @Override
    public MongoDBOverrideEntry.Builder mappedDataAdapterId(@Nullable String mappedDataAdapterId) {
      this.mappedDataAdapterId = mappedDataAdapterId;
      return this;
    }
    @Override
    public MongoDBOverrideEntry.Builder key(String key) {
      if (key == null) {
        throw new NullPointerException("Null key");
      }
      this.key = key;
      return this;
    }
    @Override
    public MongoDBOverrideEntry.Builder value(String value) {
      if (value == null) {
        throw new NullPointerException("Null value");
      }
      this.value = value;
      return this;
    }
    @Override
    public MongoDBOverrideEntry build() {
      // All missing properties are listed together. With only key set, the message reads Missing
      // required properties: dataAdapterId value.
      if (this.dataAdapterId == null
          || this.key == null
          || this.value == null) {
        StringBuilder missing = new StringBuilder();
        if (this.dataAdapterId == null) {
          missing.append(" dataAdapterId");
        }
        if (this.key == null) {
          missing.append(" key");
        }
        if (this.value == null) {
          missing.append(" value");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MongoDBOverrideEntry(
          this.id,
          this.dataAdapterId,
          this.mappedDataAdapterId,
          this.key,
          this.value);
    }
  }

}
