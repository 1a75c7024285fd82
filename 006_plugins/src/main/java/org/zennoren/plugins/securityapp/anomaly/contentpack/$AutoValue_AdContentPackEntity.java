/*
 * Holds the ten values of an anomaly-detector content pack entity in final fields, rejects any
 * null at construction, and supplies value-based equals, hashCode and toString. The abstract
 * accessors of AdContentPackEntity are implemented by returning these fields, each tagged with the
 * same property-name constant, so Jackson writes and reads the same keys.
 * AdContentPackEntity.create builds instances through the concrete subclass
 * AutoValue_AdContentPackEntity, which hands its arguments straight to this constructor.
 */
package org.zennoren.plugins.securityapp.anomaly.contentpack;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

abstract class $AutoValue_AdContentPackEntity extends AdContentPackEntity {

  private final ValueReference name;

  private final ValueReference title;

  private final ValueReference description;

  private final ValueReference timeField;

  /**
   * The list is kept by reference and not copied, so a caller that later changes the list it
   * passed in also changes this entity and its hash code.
   */
  private final List<ValueReference> indices;

  private final List<ValueReference> categoricalFields;

  private final List<AdFeatureFieldEntity> featureFields;

  private final ValueReference detectorIntervalMinutes;

  private final ValueReference windowDelayMinutes;

  private final ValueReference shingleSize;

  $AutoValue_AdContentPackEntity(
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
    // Checks run in parameter order and stop at the first null. If both title and shingleSize are
    // null, the exception message is "Null title".
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
    if (timeField == null) {
      throw new NullPointerException("Null timeField");
    }
    this.timeField = timeField;
    if (indices == null) {
      throw new NullPointerException("Null indices");
    }
    // Assigned without copying or wrapping, so the entity is only as immutable as the list the
    // caller supplied.
    this.indices = indices;
    if (categoricalFields == null) {
      throw new NullPointerException("Null categoricalFields");
    }
    this.categoricalFields = categoricalFields;
    if (featureFields == null) {
      throw new NullPointerException("Null featureFields");
    }
    this.featureFields = featureFields;
    if (detectorIntervalMinutes == null) {
      throw new NullPointerException("Null detectorIntervalMinutes");
    }
    this.detectorIntervalMinutes = detectorIntervalMinutes;
    if (windowDelayMinutes == null) {
      throw new NullPointerException("Null windowDelayMinutes");
    }
    this.windowDelayMinutes = windowDelayMinutes;
    if (shingleSize == null) {
      throw new NullPointerException("Null shingleSize");
    }
    this.shingleSize = shingleSize;
  }

  /**
   * The annotation uses the base class constant, so this accessor is written as the "name" key,
   * the same key that create reads.
   */
  @JsonProperty(AdContentPackEntity.FLD_NAME)
  @Override
  public ValueReference name() {
    return name;
  }

  @JsonProperty(AdContentPackEntity.FLD_TITLE)
  @Override
  public ValueReference title() {
    return title;
  }

  @JsonProperty(AdContentPackEntity.FLD_DESCRIPTION)
  @Override
  public ValueReference description() {
    return description;
  }

  @JsonProperty(AdContentPackEntity.FLD_TIME_FIELD)
  @Override
  public ValueReference timeField() {
    return timeField;
  }

  @JsonProperty(AdContentPackEntity.FLD_INDICES)
  @Override
  public List<ValueReference> indices() {
    return indices;
  }

  @JsonProperty(AdContentPackEntity.FLD_CATEGORICAL_FIELDS)
  @Override
  public List<ValueReference> categoricalFields() {
    return categoricalFields;
  }

  @JsonProperty(AdContentPackEntity.FLD_FEATURE_FIELDS)
  @Override
  public List<AdFeatureFieldEntity> featureFields() {
    return featureFields;
  }

  @JsonProperty(AdContentPackEntity.FLD_DETECTOR_INTERVAL_MINUTES)
  @Override
  public ValueReference detectorIntervalMinutes() {
    return detectorIntervalMinutes;
  }

  @JsonProperty(AdContentPackEntity.FLD_WINDOW_DELAY_MINUTES)
  @Override
  public ValueReference windowDelayMinutes() {
    return windowDelayMinutes;
  }

  @JsonProperty(AdContentPackEntity.FLD_SHINGLE_SIZE)
  @Override
  public ValueReference shingleSize() {
    return shingleSize;
  }

  @Override
  public String toString() {
    // Each part uses its value's own toString. Lists print in List.toString form, so an empty
    // indices list shows as "indices=[]".
    return "AdContentPackEntity{"
        + "name=" + name + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "timeField=" + timeField + ", "
        + "indices=" + indices + ", "
        + "categoricalFields=" + categoricalFields + ", "
        + "featureFields=" + featureFields + ", "
        + "detectorIntervalMinutes=" + detectorIntervalMinutes + ", "
        + "windowDelayMinutes=" + windowDelayMinutes + ", "
        + "shingleSize=" + shingleSize
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AdContentPackEntity, not only this class, and reads the other side through its
    // accessors. Lists compare element by element in order, so indices [a, b] and [b, a] are not
    // equal.
    if (o instanceof AdContentPackEntity) {
      AdContentPackEntity that = (AdContentPackEntity) o;
      return (this.name.equals(that.name()))
           && (this.title.equals(that.title()))
           && (this.description.equals(that.description()))
           && (this.timeField.equals(that.timeField()))
           && (this.indices.equals(that.indices()))
           && (this.categoricalFields.equals(that.categoricalFields()))
           && (this.featureFields.equals(that.featureFields()))
           && (this.detectorIntervalMinutes.equals(that.detectorIntervalMinutes()))
           && (this.windowDelayMinutes.equals(that.windowDelayMinutes()))
           && (this.shingleSize.equals(that.shingleSize()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in equals order multiplies by 1000003 and XORs in that
    // field's hash. With one field whose hash is 5, the result is 1000003 ^ 5 = 1000006. Int
    // overflow wraps silently. The result depends on field order, and equal entities always hash
    // alike because both methods use the same fields.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    h$ ^= this.timeField.hashCode();
    h$ *= 1000003;
    h$ ^= this.indices.hashCode();
    h$ *= 1000003;
    h$ ^= this.categoricalFields.hashCode();
    h$ *= 1000003;
    h$ ^= this.featureFields.hashCode();
    h$ *= 1000003;
    h$ ^= this.detectorIntervalMinutes.hashCode();
    h$ *= 1000003;
    h$ ^= this.windowDelayMinutes.hashCode();
    h$ *= 1000003;
    h$ ^= this.shingleSize.hashCode();
    return h$;
  }

}
