/*
 * Holds one immutable feature definition made of a feature name, a source field name and an
 * operation, all three of them required and non-null. Values are built through the nested Builder,
 * which rejects null in each setter and refuses to build while any part is unset. Jackson writes
 * the parts as feature_name, field_name and operation. equals and hashCode use all three.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_FeatureField extends FeatureField {

  private final String featureName;

  private final String fieldName;

  private final String operation;

  private AutoValue_FeatureField(
          String featureName,
          String fieldName,
          String operation) {
    this.featureName = featureName;
    this.fieldName = fieldName;
    this.operation = operation;
  }

  @JsonProperty(value = "feature_name")
  @Override
  public String featureName() {
    return featureName;
  }

  @JsonProperty(value = "field_name")
  @Override
  public String fieldName() {
    return fieldName;
  }

  @JsonProperty(value = "operation")
  @Override
  public String operation() {
    return operation;
  }

  @Override
  public String toString() {
    return "FeatureField{"
        + "featureName=" + featureName + ", "
        + "fieldName=" + fieldName + ", "
        + "operation=" + operation
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Matches any FeatureField by comparing all three strings through its accessors; dereferencing
    // the fields directly is safe because build() guarantees none is null.
    if (o instanceof FeatureField) {
      FeatureField that = (FeatureField) o;
      return this.featureName.equals(that.featureName())
           && this.fieldName.equals(that.fieldName())
           && this.operation.equals(that.operation());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR fold as DetectorConfig, over featureName,
    // fieldName and operation in that order, so swapping two values changes the hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= featureName.hashCode();
    h$ *= 1000003;
    h$ ^= fieldName.hashCode();
    h$ *= 1000003;
    h$ ^= operation.hashCode();
    return h$;
  }

  static final class Builder extends FeatureField.Builder {
    private @Nullable String featureName;
    private @Nullable String fieldName;
    private @Nullable String operation;
    /**
     * Throws at once on null, so each field is either unset or holds a real string.
     */
    @Override
    public FeatureField.Builder featureName(String featureName) {
      if (featureName == null) {
        throw new NullPointerException("Null featureName");
      }
      this.featureName = featureName;
      return this;
    }
    @Override
    public FeatureField.Builder fieldName(String fieldName) {
      if (fieldName == null) {
        throw new NullPointerException("Null fieldName");
      }
      this.fieldName = fieldName;
      return this;
    }
    @Override
    public FeatureField.Builder operation(String operation) {
      if (operation == null) {
        throw new NullPointerException("Null operation");
      }
      this.operation = operation;
      return this;
    }
    @Override
    public FeatureField build() {
      // Names every unset part, so a builder given only featureName fails with "Missing required
      // properties: fieldName operation".
      if (this.featureName == null
          || this.fieldName == null
          || this.operation == null) {
        StringBuilder missing = new StringBuilder();
        if (this.featureName == null) {
          missing.append(" featureName");
        }
        if (this.fieldName == null) {
          missing.append(" fieldName");
        }
        if (this.operation == null) {
          missing.append(" operation");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FeatureField(
          this.featureName,
          this.fieldName,
          this.operation);
    }
  }

}
