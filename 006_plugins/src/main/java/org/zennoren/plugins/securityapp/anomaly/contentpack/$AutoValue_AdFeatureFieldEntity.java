/*
 * Holds the three values of one feature-field entry (feature name, source field name and
 * operation) in final fields, rejects nulls at construction, and supplies value-based equality,
 * hashing and a text form. Its accessors implement those declared in AdFeatureFieldEntity, using
 * the same JSON key constants.
 */
package org.zennoren.plugins.securityapp.anomaly.contentpack;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

abstract class $AutoValue_AdFeatureFieldEntity extends AdFeatureFieldEntity {

  private final ValueReference featureName;

  private final ValueReference fieldName;

  private final ValueReference operation;

  $AutoValue_AdFeatureFieldEntity(
      ValueReference featureName,
      ValueReference fieldName,
      ValueReference operation) {
    // Checks stop at the first null in parameter order, so a null featureName is reported before a
    // null operation.
    if (featureName == null) {
      throw new NullPointerException("Null featureName");
    }
    this.featureName = featureName;
    if (fieldName == null) {
      throw new NullPointerException("Null fieldName");
    }
    this.fieldName = fieldName;
    if (operation == null) {
      throw new NullPointerException("Null operation");
    }
    this.operation = operation;
  }

  @JsonProperty(AdFeatureFieldEntity.FLD_FEATURE_NAME)
  @Override
  public ValueReference featureName() {
    return featureName;
  }

  @JsonProperty(AdFeatureFieldEntity.FLD_FIELD_NAME)
  @Override
  public ValueReference fieldName() {
    return fieldName;
  }

  @JsonProperty(AdFeatureFieldEntity.FLD_OPERATION)
  @Override
  public ValueReference operation() {
    return operation;
  }

  @Override
  public String toString() {
    return "AdFeatureFieldEntity{"
        + "featureName=" + featureName + ", "
        + "fieldName=" + fieldName + ", "
        + "operation=" + operation
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any AdFeatureFieldEntity with equal featureName, fieldName and operation counts as equal.
    // The check compares values, not class.
    if (o instanceof AdFeatureFieldEntity) {
      AdFeatureFieldEntity that = (AdFeatureFieldEntity) o;
      return (this.featureName.equals(that.featureName()))
           && (this.fieldName.equals(that.fieldName()))
           && (this.operation.equals(that.operation()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR scheme as the content pack entity, over the three
    // fields in equals order.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.featureName.hashCode();
    h$ *= 1000003;
    h$ ^= this.fieldName.hashCode();
    h$ *= 1000003;
    h$ ^= this.operation.hashCode();
    return h$;
  }

}
