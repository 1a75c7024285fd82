/*
 * Holds one stored customization document as an immutable value: a Mongo id, a type key, an
 * optional default flag, an arbitrary payload, and who changed it last and when. Every field may
 * be null and build() checks nothing, so any combination can be built. toBuilder() copies all six
 * values into a fresh Builder, which lets a saved record get its new id attached without changing
 * the original instance.
 */
package org.zennoren.plugins.customization.storage;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_CustomizationDataRecord extends CustomizationDataRecord {

  /**
   * Exposed as a string but marked through mongojack as the document's ObjectId _id; null means
   * the record is not yet stored.
   */
  @Nullable
  private final String id;

  @Nullable
  private final String type;

  /**
   * Boxed so the flag can be absent as well as true or false; the storage filters treat absent and
   * false alike.
   */
  @Nullable
  private final Boolean isDefault;

  /**
   * Typed as Object, so whatever is set here is written out by Jackson as it is. A record read
   * back holds Jackson's untyped form, which callers convert to a concrete type.
   */
  @Nullable
  private final Object payload;

  @Nullable
  private final DateTime lastUpdated;

  @Nullable
  private final String lastUpdatedBy;

  private AutoValue_CustomizationDataRecord(
      @Nullable String id,
      @Nullable String type,
      @Nullable Boolean isDefault,
      @Nullable Object payload,
      @Nullable DateTime lastUpdated,
      @Nullable String lastUpdatedBy) {
    this.id = id;
    this.type = type;
    this.isDefault = isDefault;
    this.payload = payload;
    this.lastUpdated = lastUpdated;
    this.lastUpdatedBy = lastUpdatedBy;
  }

  @Id
  @ObjectId
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty
  @Nullable
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("is_default")
  @Nullable
  @Override
  public Boolean isDefault() {
    return isDefault;
  }

  @JsonProperty
  @Nullable
  @Override
  public Object payload() {
    return payload;
  }

  @JsonProperty
  @Nullable
  @Override
  public DateTime lastUpdated() {
    return lastUpdated;
  }

  @JsonProperty
  @Nullable
  @Override
  public String lastUpdatedBy() {
    return lastUpdatedBy;
  }

  @Override
  public String toString() {
    return "CustomizationDataRecord{"
        + "id=" + id
        + ", type=" + type
        + ", isDefault=" + isDefault
        + ", payload=" + payload
        + ", lastUpdated=" + lastUpdated
        + ", lastUpdatedBy=" + lastUpdatedBy
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any CustomizationDataRecord through its accessors, with null-safe checks.
    // Payload equality rests on the payload object's own equals.
    if (o instanceof CustomizationDataRecord that) {
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && (this.type == null ? that.type() == null : this.type.equals(that.type()))
          && (this.isDefault == null ? that.isDefault() == null : this.isDefault.equals(that.isDefault()))
          && (this.payload == null ? that.payload() == null : this.payload.equals(that.payload()))
          && (this.lastUpdated == null ? that.lastUpdated() == null : this.lastUpdated.equals(that.lastUpdated()))
          && (this.lastUpdatedBy == null ? that.lastUpdatedBy() == null : this.lastUpdatedBy.equals(that.lastUpdatedBy()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same fold as the order equals checks: multiply by 1000003 and XOR each field's
    // hash, with null as 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= (type == null) ? 0 : type.hashCode();
    h$ *= 1000003;
    h$ ^= (isDefault == null) ? 0 : isDefault.hashCode();
    h$ *= 1000003;
    h$ ^= (payload == null) ? 0 : payload.hashCode();
    h$ *= 1000003;
    h$ ^= (lastUpdated == null) ? 0 : lastUpdated.hashCode();
    h$ *= 1000003;
    h$ ^= (lastUpdatedBy == null) ? 0 : lastUpdatedBy.hashCode();
    return h$;
  }

  @Override
  public CustomizationDataRecord.Builder toBuilder() {
    return new AutoValue_CustomizationDataRecord.Builder(this);
  }

  static final class Builder extends CustomizationDataRecord.Builder {
    private String id;
    private String type;
    private Boolean isDefault;
    private Object payload;
    private DateTime lastUpdated;
    private String lastUpdatedBy;

    /**
     * Empty builder, used by builder() and by Jackson when reading a record.
     */
    Builder() {
    }

    /**
     * Copies each field from the source, so edits through the new builder leave the source record
     * unchanged; the payload reference itself is shared.
     */
    Builder(CustomizationDataRecord source) {
      this.id = source.id();
      this.type = source.type();
      this.isDefault = source.isDefault();
      this.payload = source.payload();
      this.lastUpdated = source.lastUpdated();
      this.lastUpdatedBy = source.lastUpdatedBy();
    }

    @Override
    public CustomizationDataRecord.Builder id(String id) {
      this.id = id;
      return this;
    }

    @Override
    public CustomizationDataRecord.Builder type(String type) {
      this.type = type;
      return this;
    }

    @Override
    public CustomizationDataRecord.Builder isDefault(@Nullable Boolean isDefault) {
      this.isDefault = isDefault;
      return this;
    }

    @Override
    public CustomizationDataRecord.Builder payload(Object payload) {
      this.payload = payload;
      return this;
    }

    @Override
    public CustomizationDataRecord.Builder lastUpdated(DateTime lastUpdated) {
      this.lastUpdated = lastUpdated;
      return this;
    }

    @Override
    public CustomizationDataRecord.Builder lastUpdatedBy(String lastUpdatedBy) {
      this.lastUpdatedBy = lastUpdatedBy;
      return this;
    }

    /**
     * No checks are made, so any absent fields stay null in the built record.
     */
    @Override
    public CustomizationDataRecord build() {
      return new AutoValue_CustomizationDataRecord(
          this.id,
          this.type,
          this.isDefault,
          this.payload,
          this.lastUpdated,
          this.lastUpdatedBy);
    }
  }

}
