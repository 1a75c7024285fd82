/*
 * Immutable value object for one mapping record: an optional id plus five required string ids that
 * tie an Illuminate lookup table to its lookup-table, data-adapter and cache objects. Instances
 * are made only through the nested Builder, which starts either empty or from an existing mapping
 * via toBuilder. Its setters store values, and build checks that the five required ones are
 * present before it calls the private constructor. The accessors carry the JSON names Jackson
 * writes, and equals, hashCode and toString all walk the same six fields in the same order.
 */
package org.zennoren.plugins.illuminate.lookup;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Final, so no subclass can override the field-based equals and hashCode below.
 */
final class AutoValue_LookupEntityMapping extends LookupEntityMapping {

  /**
   * The only field that may be null; equals, hashCode and toString each handle that case
   * explicitly.
   */
  private final @Nullable String id;

  private final String lookupTableIlluminateId;

  private final String lookupTableObjectId;

  private final String dataAdapterId;

  private final String dataAdapterObjectId;

  private final String cacheObjectId;

  /**
   * Private and reached only from Builder.build, which has already rejected null for the five
   * required values, so no checks are repeated here.
   */
  private AutoValue_LookupEntityMapping(
      @Nullable String id,
      String lookupTableIlluminateId,
      String lookupTableObjectId,
      String dataAdapterId,
      String dataAdapterObjectId,
      String cacheObjectId) {
    this.id = id;
    this.lookupTableIlluminateId = lookupTableIlluminateId;
    this.lookupTableObjectId = lookupTableObjectId;
    this.dataAdapterId = dataAdapterId;
    this.dataAdapterObjectId = dataAdapterObjectId;
    this.cacheObjectId = cacheObjectId;
  }

  /**
   * Serialized as "id"; the mongojack Id and ObjectId annotations map this value to the document's
   * primary key, stored as an ObjectId.
   */
  @JsonProperty("id")
  @Nullable
  @Override
  @Id
  @ObjectId
  public String id() {
    return id;
  }

  @JsonProperty("lut_illuminate_id")
  @Override
  public String lookupTableIlluminateId() {
    return lookupTableIlluminateId;
  }

  @JsonProperty("lut_object_id")
  @Override
  public String lookupTableObjectId() {
    return lookupTableObjectId;
  }

  @JsonProperty("adapter_id")
  @Override
  public String dataAdapterId() {
    return dataAdapterId;
  }

  @JsonProperty("adapter_object_id")
  @Override
  public String dataAdapterObjectId() {
    return dataAdapterObjectId;
  }

  @JsonProperty("cache_object_id")
  @Override
  public String cacheObjectId() {
    return cacheObjectId;
  }

  @Override
  public String toString() {
    return "LookupEntityMapping{"
        + "id=" + id + ", "
        + "lookupTableIlluminateId=" + lookupTableIlluminateId + ", "
        + "lookupTableObjectId=" + lookupTableObjectId + ", "
        + "dataAdapterId=" + dataAdapterId + ", "
        + "dataAdapterObjectId=" + dataAdapterObjectId + ", "
        + "cacheObjectId=" + cacheObjectId
        + "}";
  }

  /**
   * Accepts any LookupEntityMapping, not just this class, and compares through the other object's
   * accessors. Two null ids count as equal, while the required fields use equals directly because
   * they are never null here.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LookupEntityMapping) {
      LookupEntityMapping that = (LookupEntityMapping) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.lookupTableIlluminateId.equals(that.lookupTableIlluminateId())
          && this.lookupTableObjectId.equals(that.lookupTableObjectId())
          && this.dataAdapterId.equals(that.dataAdapterId())
          && this.dataAdapterObjectId.equals(that.dataAdapterObjectId())
          && this.cacheObjectId.equals(that.cacheObjectId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in each field in declaration order: multiply by 1000003, then XOR the field's hash,
    // with a null id contributing 0. Example: with a null id, h is 1 * 1000003 ^ 0 = 1000003 after
    // the first field; later multiplications overflow and wrap within int, which is fine for
    // hashing.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= lookupTableIlluminateId.hashCode();
    h$ *= 1000003;
    h$ ^= lookupTableObjectId.hashCode();
    h$ *= 1000003;
    h$ ^= dataAdapterId.hashCode();
    h$ *= 1000003;
    h$ ^= dataAdapterObjectId.hashCode();
    h$ *= 1000003;
    h$ ^= cacheObjectId.hashCode();
    return h$;
  }

  @Override
  public LookupEntityMapping.Builder toBuilder() {
    // Copies all six current values into a fresh builder, so edits made there leave this instance
    // unchanged.
    return new AutoValue_LookupEntityMapping.Builder(this);
  }

  static final class Builder extends LookupEntityMapping.Builder {
    /**
     * Unlike the other fields, id is neither null-checked in its setter nor required by build, so
     * it may stay null.
     */
    private String id;
    private @Nullable String lookupTableIlluminateId;
    private @Nullable String lookupTableObjectId;
    private @Nullable String dataAdapterId;
    private @Nullable String dataAdapterObjectId;
    private @Nullable String cacheObjectId;
    Builder() {
    }

    Builder(LookupEntityMapping source) {
      this.id = source.id();
      this.lookupTableIlluminateId = source.lookupTableIlluminateId();
      this.lookupTableObjectId = source.lookupTableObjectId();
      this.dataAdapterId = source.dataAdapterId();
      this.dataAdapterObjectId = source.dataAdapterObjectId();
      this.cacheObjectId = source.cacheObjectId();
    }

    @Override
    public LookupEntityMapping.Builder id(String id) {
      this.id = id;
      return this;
    }

    @Override
    public LookupEntityMapping.Builder lookupTableIlluminateId(String lookupTableIlluminateId) {
      // Each required setter rejects null at once, so these setters cannot pass a null on to
      // build.
      if (lookupTableIlluminateId == null) {
        throw new NullPointerException("Null lookupTableIlluminateId");
      }
      this.lookupTableIlluminateId = lookupTableIlluminateId;
      return this;
    }

    @Override
    public LookupEntityMapping.Builder lookupTableObjectId(String lookupTableObjectId) {
      if (lookupTableObjectId == null) {
        throw new NullPointerException("Null lookupTableObjectId");
      }
      this.lookupTableObjectId = lookupTableObjectId;
      return this;
    }

    @Override
    public LookupEntityMapping.Builder dataAdapterId(String dataAdapterId) {
      if (dataAdapterId == null) {
        throw new NullPointerException("Null dataAdapterId");
      }
      this.dataAdapterId = dataAdapterId;
      return this;
    }

    @Override
    public LookupEntityMapping.Builder dataAdapterObjectId(String dataAdapterObjectId) {
      if (dataAdapterObjectId == null) {
        throw new NullPointerException("Null dataAdapterObjectId");
      }
      this.dataAdapterObjectId = dataAdapterObjectId;
      return this;
    }

    @Override
    public LookupEntityMapping.Builder cacheObjectId(String cacheObjectId) {
      if (cacheObjectId == null) {
        throw new NullPointerException("Null cacheObjectId");
      }
      this.cacheObjectId = cacheObjectId;
      return this;
    }

    @Override
    public LookupEntityMapping build() {
      // Gathers every missing required name into one message, in the order of the checks below.
      // Example: if only dataAdapterId and cacheObjectId are unset, the message reads "Missing
      // required properties: dataAdapterId cacheObjectId", because each name carries its own
      // leading space.
      if (this.lookupTableIlluminateId == null
          || this.lookupTableObjectId == null
          || this.dataAdapterId == null
          || this.dataAdapterObjectId == null
          || this.cacheObjectId == null) {
        StringBuilder missing = new StringBuilder();
        if (this.lookupTableIlluminateId == null) {
          missing.append(" lookupTableIlluminateId");
        }
        if (this.lookupTableObjectId == null) {
          missing.append(" lookupTableObjectId");
        }
        if (this.dataAdapterId == null) {
          missing.append(" dataAdapterId");
        }
        if (this.dataAdapterObjectId == null) {
          missing.append(" dataAdapterObjectId");
        }
        if (this.cacheObjectId == null) {
          missing.append(" cacheObjectId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LookupEntityMapping(
          this.id,
          this.lookupTableIlluminateId,
          this.lookupTableObjectId,
          this.dataAdapterId,
          this.dataAdapterObjectId,
          this.cacheObjectId);
    }
  }

}
