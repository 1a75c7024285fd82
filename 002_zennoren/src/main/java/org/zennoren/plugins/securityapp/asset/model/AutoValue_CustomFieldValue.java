/*
 * Immutable CustomFieldValue holding a field type and an ImmutableSet of values, written to JSON
 * as "type" and "values". Objects come only from the nested Builder. Its setters reject null, and
 * build() requires both properties, so every instance has a non-null type and set. Equality and
 * hashing use both.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableSet;

@SuppressWarnings("Nullness")
final class AutoValue_CustomFieldValue extends CustomFieldValue {

  private final CustomFieldValue.FieldType type;

  private final ImmutableSet<Object> values;

  /**
   * Only Builder.build() calls this, after its null checks.
   */
  private AutoValue_CustomFieldValue(
      CustomFieldValue.FieldType type,
      ImmutableSet<Object> values) {
    this.type = type;
    this.values = values;
  }

  @JsonProperty(value = "type") @Override public CustomFieldValue.FieldType type() { return type; }

  @JsonProperty(value = "values") @Override public ImmutableSet<Object> values() { return values; }

  @Override
  public String toString() {
    return "CustomFieldValue{"
        + "type=" + type + ", "
        + "values=" + values
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CustomFieldValue) {
      CustomFieldValue that = (CustomFieldValue) o;
      // Uses ImmutableSet equality, so two values with the same elements in a different insertion
      // order are equal. Any CustomFieldValue implementation can match, since the other side is
      // read through accessors.
      return this.type.equals(that.type())
           && this.values.equals(that.values());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field adds a multiply-by-1000003 step and an XOR with its hash; overflow wraps
    // silently.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= values.hashCode();
    return h$;
  }

  static final class Builder extends CustomFieldValue.Builder {
    private CustomFieldValue.@org.jspecify.annotations.Nullable FieldType type;
    private @org.jspecify.annotations.Nullable ImmutableSet<Object> values;
    Builder() {
    }
    @Override
    public CustomFieldValue.Builder type(CustomFieldValue.FieldType type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public CustomFieldValue.Builder values(ImmutableSet<Object> values) {
      if (values == null) {
        throw new NullPointerException("Null values");
      }
      this.values = values;
      return this;
    }
    @Override
    public CustomFieldValue build() {
      // Reports all absent properties at once. A builder given only a type fails with "Missing
      // required properties: values".
      if (this.type == null || this.values == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.values == null) {
          missing.append(" values");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CustomFieldValue(
          this.type,
          this.values);
    }
  }

}
