/*
 * Immutable implementation of MongoDBDataAdapterEntry, holding a key, its list of values, and
 * optional id, adapter id and time-to-live fields. Instances come only from the nested Builder,
 * which rejects a null key or null values at the setter and reports every missing required
 * property at build; the other five fields may stay null. equals compares against any
 * MongoDBDataAdapterEntry through its accessors, and hashCode mixes the same seven fields, so
 * equal entries hash alike. toBuilder seeds a new builder from an entry to make a changed copy.
 */
package org.zennoren.plugins.lookup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.joda.time.DateTime;
import org.jspecify.annotations.Nullable;

final class AutoValue_MongoDBDataAdapterEntry extends MongoDBDataAdapterEntry {

  private final @Nullable String id;

  private final @Nullable String dataAdapterId;

  private final String key;

  private final List<String> values;

  private final @Nullable Long ttl;

  private final @Nullable TimeUnit ttlUnit;

  private final @Nullable DateTime expireAfter;

  private AutoValue_MongoDBDataAdapterEntry(
      @Nullable String id,
      @Nullable String dataAdapterId,
      String key,
      List<String> values,
      @Nullable Long ttl,
      @Nullable TimeUnit ttlUnit,
      @Nullable DateTime expireAfter) {
    this.id = id;
    this.dataAdapterId = dataAdapterId;
    this.key = key;
    // The list is stored as given, not copied, so later changes to it show through the entry.
    this.values = values;
    this.ttl = ttl;
    this.ttlUnit = ttlUnit;
    this.expireAfter = expireAfter;
  }

  @JsonProperty("id")
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("data_adapter_id")
  @Nullable
  @Override
  public String dataAdapterId() {
    return dataAdapterId;
  }

  @JsonProperty("key")
  @Override
  public String key() {
    return key;
  }

  @JsonProperty("values")
  @Override
  public List<String> values() {
    return values;
  }

  @JsonProperty("ttl")
  @Nullable
  @Override
  public Long ttl() {
    return ttl;
  }

  @JsonProperty("ttl_unit")
  @Nullable
  @Override
  public TimeUnit ttlUnit() {
    return ttlUnit;
  }

  @JsonProperty("expire_after")
  @Nullable
  @Override
  public DateTime expireAfter() {
    return expireAfter;
  }

  @Override
  public String toString() {
    return "MongoDBDataAdapterEntry{"
        + "id=" + id + ", "
        + "dataAdapterId=" + dataAdapterId + ", "
        + "key=" + key + ", "
        + "values=" + values + ", "
        + "ttl=" + ttl + ", "
        + "ttlUnit=" + ttlUnit + ", "
        + "expireAfter=" + expireAfter
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any MongoDBDataAdapterEntry can be equal to this one, since its fields are read through
    // accessors rather than requiring this class.
    if (o instanceof MongoDBDataAdapterEntry) {
      MongoDBDataAdapterEntry that = (MongoDBDataAdapterEntry) o;
      // Nullable fields are compared null-safely; key and values are compared directly because
      // build never lets them be null.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && (this.dataAdapterId == null ? that.dataAdapterId() == null : this.dataAdapterId.equals(that.dataAdapterId()))
          && this.key.equals(that.key())
          && this.values.equals(that.values())
          && (this.ttl == null ? that.ttl() == null : this.ttl.equals(that.ttl()))
          && (this.ttlUnit == null ? that.ttlUnit() == null : this.ttlUnit.equals(that.ttlUnit()))
          && (this.expireAfter == null ? that.expireAfter() == null : this.expireAfter.equals(that.expireAfter()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Start at 1, then for each field multiply by 1000003 and XOR in its hash, with null counting
    // as 0. Field order changes the result, and the hash must cover the same fields as equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= (dataAdapterId == null) ? 0 : dataAdapterId.hashCode();
    h$ *= 1000003;
    h$ ^= key.hashCode();
    h$ *= 1000003;
    h$ ^= values.hashCode();
    h$ *= 1000003;
    h$ ^= (ttl == null) ? 0 : ttl.hashCode();
    h$ *= 1000003;
    h$ ^= (ttlUnit == null) ? 0 : ttlUnit.hashCode();
    h$ *= 1000003;
    h$ ^= (expireAfter == null) ? 0 : expireAfter.hashCode();
    return h$;
  }

  @Override
  public MongoDBDataAdapterEntry.Builder toBuilder() {
    // The new builder starts with every field of this entry, so only the changed fields need
    // setting before build.
    return new AutoValue_MongoDBDataAdapterEntry.Builder(this);
  }

  static final class Builder extends MongoDBDataAdapterEntry.Builder {
    private @Nullable String id;
    private @Nullable String dataAdapterId;
    private @Nullable String key;
    private @Nullable List<String> values;
    private @Nullable Long ttl;
    private @Nullable TimeUnit ttlUnit;
    private @Nullable DateTime expireAfter;
    Builder() {
    }
    Builder(MongoDBDataAdapterEntry source) {
      this.id = source.id();
      this.dataAdapterId = source.dataAdapterId();
      this.key = source.key();
      // Only the reference to the values list is copied, so the source entry and the new entry
      // share it.
      this.values = source.values();
      this.ttl = source.ttl();
      this.ttlUnit = source.ttlUnit();
      this.expireAfter = source.expireAfter();
    }
    @Override
    public MongoDBDataAdapterEntry.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public MongoDBDataAdapterEntry.Builder dataAdapterId(@Nullable String dataAdapterId) {
      this.dataAdapterId = dataAdapterId;
      return this;
    }
    @Override
    public MongoDBDataAdapterEntry.Builder key(String key) {
      // Null is rejected at the setter, so the failure points at the caller rather than at build.
      if (key == null) {
        throw new NullPointerException("Null key");
      }
      this.key = key;
      return this;
    }
    @Override
    public MongoDBDataAdapterEntry.Builder values(List<String> values) {
      if (values == null) {
        throw new NullPointerException("Null values");
      }
      this.values = values;
      return this;
    }
    @Override
    public MongoDBDataAdapterEntry.Builder ttl(@Nullable Long ttl) {
      this.ttl = ttl;
      return this;
    }
    @Override
    public MongoDBDataAdapterEntry.Builder ttlUnit(@Nullable TimeUnit ttlUnit) {
      this.ttlUnit = ttlUnit;
      return this;
    }
    @Override
    public MongoDBDataAdapterEntry.Builder expireAfter(@Nullable DateTime expireAfter) {
      this.expireAfter = expireAfter;
      return this;
    }
    @Override
    public MongoDBDataAdapterEntry build() {
      // This catches properties that were never set. With neither key nor values set, the message
      // reads Missing required properties: key values.
      if (this.key == null
          || this.values == null) {
        StringBuilder missing = new StringBuilder();
        if (this.key == null) {
          missing.append(" key");
        }
        if (this.values == null) {
          missing.append(" values");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MongoDBDataAdapterEntry(
          this.id,
          this.dataAdapterId,
          this.key,
          this.values,
          this.ttl,
          this.ttlUnit,
          this.expireAfter);
    }
  }

}
