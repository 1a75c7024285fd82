/*
 * An immutable search identifier made of a field name, an optional list of modifiers and a JSON
 * values node, built through the nested Builder. The field and values are required and are checked
 * both in the setters and at build(), while modifiers may stay null. toBuilder() seeds a new
 * Builder with an instance's three properties, so a changed copy can be made and the original
 * stays as it is.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.List;
import javax.annotation.Nullable;

final class AutoValue_SearchIdentifier extends SearchIdentifier {

  private final String field;

  private final @Nullable List<String> modifiers;

  private final JsonNode values;

  private AutoValue_SearchIdentifier(
      String field,
      @Nullable List<String> modifiers,
      JsonNode values) {
    this.field = field;
    this.modifiers = modifiers;
    this.values = values;
  }

  @Override
  public String field() {
    return field;
  }

  @Override
  public @Nullable List<String> modifiers() {
    return modifiers;
  }

  @Override
  public JsonNode values() {
    return values;
  }

  @Override
  public String toString() {
    return "SearchIdentifier{"
        + "field=" + field + ", "
        + "modifiers=" + modifiers + ", "
        + "values=" + values
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SearchIdentifier) {
      SearchIdentifier that = (SearchIdentifier) o;
      // The field and values are compared directly because they cannot be null, while modifiers
      // match only when both are null or the lists are equal element by element in order.
      return this.field.equals(that.field())
          && (this.modifiers == null ? that.modifiers() == null : this.modifiers.equals(that.modifiers()))
          && this.values.equals(that.values());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same scheme as the other value classes: multiply by 1000003, then XOR in each property's
    // hash in declaration order, with null modifiers contributing 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= field.hashCode();
    h$ *= 1000003;
    h$ ^= (modifiers == null) ? 0 : modifiers.hashCode();
    h$ *= 1000003;
    h$ ^= values.hashCode();
    return h$;
  }

  @Override
  public SearchIdentifier.Builder toBuilder() {
    return new AutoValue_SearchIdentifier.Builder(this);
  }

  static final class Builder extends SearchIdentifier.Builder {
    private String field;
    private List<String> modifiers;
    private JsonNode values;
    Builder() {
    }
    /**
     * Reads the source through its accessors, so any SearchIdentifier can seed it; calling build()
     * with no changes gives an instance equal to the source.
     */
    private Builder(SearchIdentifier source) {
      this.field = source.field();
      this.modifiers = source.modifiers();
      this.values = source.values();
    }
    @Override
    public SearchIdentifier.Builder field(String field) {
      if (field == null) {
        throw new NullPointerException("Null field");
      }
      this.field = field;
      return this;
    }
    @Override
    public SearchIdentifier.Builder modifiers(@Nullable List<String> modifiers) {
      this.modifiers = modifiers;
      return this;
    }
    @Override
    public SearchIdentifier.Builder values(JsonNode values) {
      if (values == null) {
        throw new NullPointerException("Null values");
      }
      this.values = values;
      return this;
    }
    @Override
    public SearchIdentifier build() {
      // Only field and values are checked here; modifiers is optional, so leaving it unset is not
      // reported as missing.
      String missing = "";
      if (this.field == null) {
        missing += " field";
      }
      if (this.values == null) {
        missing += " values";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SearchIdentifier(
          this.field,
          this.modifiers,
          this.values);
    }
  }
}
