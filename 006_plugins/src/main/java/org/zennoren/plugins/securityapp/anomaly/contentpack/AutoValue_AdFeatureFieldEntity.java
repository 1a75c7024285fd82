/*
 * Concrete class behind AdFeatureFieldEntity.create. It forwards to the field-holding superclass
 * and adds bean-style getters that are hidden from Jackson.
 */
package org.zennoren.plugins.securityapp.anomaly.contentpack;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

final class AutoValue_AdFeatureFieldEntity extends $AutoValue_AdFeatureFieldEntity {
  AutoValue_AdFeatureFieldEntity(
      ValueReference featureName,
      ValueReference fieldName,
      ValueReference operation) {
    super(
        featureName,
        fieldName,
        operation);
  }

  /**
   * Ignored by Jackson, so getFeatureName does not add a "featureName" key next to "feature_name".
   */
  @JsonIgnore
  public final ValueReference getFeatureName() {
    return featureName();
  }

  @JsonIgnore
  public final ValueReference getFieldName() {
    return fieldName();
  }

  @JsonIgnore
  public final ValueReference getOperation() {
    return operation();
  }
}
