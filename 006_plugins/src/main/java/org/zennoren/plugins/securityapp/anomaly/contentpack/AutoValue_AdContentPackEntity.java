/*
 * The concrete class behind AdContentPackEntity.create. Its constructor forwards to the
 * field-holding superclass, which performs the null checks, and it adds bean-style getters that
 * Jackson is told to ignore.
 */
package org.zennoren.plugins.securityapp.anomaly.contentpack;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

final class AutoValue_AdContentPackEntity extends $AutoValue_AdContentPackEntity {
  AutoValue_AdContentPackEntity(
      ValueReference name,
      ValueReference title,
      ValueReference description,
      ValueReference timeField,
      List<ValueReference> indices,
      List<ValueReference> categoricalFields,
      List<AdFeatureFieldEntity> featureFields,
      ValueReference detectorIntervalMinutes,
      ValueReference windowDelayMinutes,
      ValueReference shingleSize) {
    // Arguments pass through unchanged in declaration order. Null checks and storage happen in the
    // superclass constructor.
    super(
        name,
        title,
        description,
        timeField,
        indices,
        categoricalFields,
        featureFields,
        detectorIntervalMinutes,
        windowDelayMinutes,
        shingleSize);
  }

  /**
   * Marked ignored so Jackson does not treat these getters as extra properties. Without it,
   * getTimeField could add a "timeField" key next to the annotated "time_field" key.
   */
  @JsonIgnore
  public final ValueReference getName() {
    return name();
  }

  @JsonIgnore
  public final ValueReference getTitle() {
    return title();
  }

  @JsonIgnore
  public final ValueReference getDescription() {
    return description();
  }

  @JsonIgnore
  public final ValueReference getTimeField() {
    return timeField();
  }

  @JsonIgnore
  public final List<ValueReference> getIndices() {
    return indices();
  }

  @JsonIgnore
  public final List<ValueReference> getCategoricalFields() {
    return categoricalFields();
  }

  @JsonIgnore
  public final List<AdFeatureFieldEntity> getFeatureFields() {
    return featureFields();
  }

  @JsonIgnore
  public final ValueReference getDetectorIntervalMinutes() {
    return detectorIntervalMinutes();
  }

  @JsonIgnore
  public final ValueReference getWindowDelayMinutes() {
    return windowDelayMinutes();
  }

  @JsonIgnore
  public final ValueReference getShingleSize() {
    return shingleSize();
  }
}
