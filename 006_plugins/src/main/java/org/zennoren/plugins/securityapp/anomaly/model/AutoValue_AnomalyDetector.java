package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_AnomalyDetector extends AnomalyDetector {

  private final String id;
  private final String index;
  private final String type;
  private final Integer version;
  private final Integer sequenceNumber;
  private final Integer primaryTerm;
  private final Double score;
  private final String name;
  private final String description;
  private final String timeField;
  private final List<String> indices;
  private final Integer shingleSize;
  private final Integer schemaVersion;
  private final List<AnomalyDetector.Feature> featureAttributes;
  private final OpenSearchQuery filterQuery;
  private final DetectorPeriod detectionInterval;
  private final DetectorPeriod windowDelay;
  private final Long lastUpdateTime;
  private final List<String> categoryField;
  private final String detectorType;

  private AutoValue_AnomalyDetector(
      @Nullable String id,
      @Nullable String index,
      @Nullable String type,
      @Nullable Integer version,
      @Nullable Integer sequenceNumber,
      @Nullable Integer primaryTerm,
      @Nullable Double score,
      String name,
      String description,
      String timeField,
      List<String> indices,
      @Nullable Integer shingleSize,
      @Nullable Integer schemaVersion,
      List<AnomalyDetector.Feature> featureAttributes,
      @Nullable OpenSearchQuery filterQuery,
      DetectorPeriod detectionInterval,
      DetectorPeriod windowDelay,
      @Nullable Long lastUpdateTime,
      @Nullable List<String> categoryField,
      @Nullable String detectorType) {
    this.id = id;
    this.index = index;
    this.type = type;
    this.version = version;
    this.sequenceNumber = sequenceNumber;
    this.primaryTerm = primaryTerm;
    this.score = score;
    this.name = name;
    this.description = description;
    this.timeField = timeField;
    this.indices = indices;
    this.shingleSize = shingleSize;
    this.schemaVersion = schemaVersion;
    this.featureAttributes = featureAttributes;
    this.filterQuery = filterQuery;
    this.detectionInterval = detectionInterval;
    this.windowDelay = windowDelay;
    this.lastUpdateTime = lastUpdateTime;
    this.categoryField = categoryField;
    this.detectorType = detectorType;
  }

  @JsonProperty("_id")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("_index")
  @Nullable
  @Override
  public String index() {
    return index;
  }

  @JsonProperty("_type")
  @Nullable
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("_version")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public Integer version() {
    return version;
  }

  @JsonProperty("_seq_no")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public Integer sequenceNumber() {
    return sequenceNumber;
  }

  @JsonProperty("_primary_term")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public Integer primaryTerm() {
    return primaryTerm;
  }

  @JsonProperty("_score")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public Double score() {
    return score;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("description")
  @Override
  public String description() {
    return description;
  }

  @JsonProperty("time_field")
  @Override
  public String timeField() {
    return timeField;
  }

  @JsonProperty("indices")
  @Override
  public List<String> indices() {
    return indices;
  }

  @JsonProperty("shingle_size")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public Integer shingleSize() {
    return shingleSize;
  }

  @JsonProperty("schema_version")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public Integer schemaVersion() {
    return schemaVersion;
  }

  @JsonProperty("feature_attributes")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Override
  public List<AnomalyDetector.Feature> featureAttributes() {
    return featureAttributes;
  }

  @JsonProperty("filter_query")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public OpenSearchQuery filterQuery() {
    return filterQuery;
  }

  @JsonProperty("detection_interval")
  @Override
  public DetectorPeriod detectionInterval() {
    return detectionInterval;
  }

  @JsonProperty("window_delay")
  @Override
  public DetectorPeriod windowDelay() {
    return windowDelay;
  }

  @JsonProperty("last_update_time")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public Long lastUpdateTime() {
    return lastUpdateTime;
  }

  @JsonProperty("category_field")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public List<String> categoryField() {
    return categoryField;
  }

  @JsonProperty("detector_type")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable
  @Override
  public String detectorType() {
    return detectorType;
  }

  @Override
  public String toString() {
    return "AnomalyDetector{"
        + "id=" + id + ", "
        + "index=" + index + ", "
        + "type=" + type + ", "
        + "version=" + version + ", "
        + "sequenceNumber=" + sequenceNumber + ", "
        + "primaryTerm=" + primaryTerm + ", "
        + "score=" + score + ", "
        + "name=" + name + ", "
        + "description=" + description + ", "
        + "timeField=" + timeField + ", "
        + "indices=" + indices + ", "
        + "shingleSize=" + shingleSize + ", "
        + "schemaVersion=" + schemaVersion + ", "
        + "featureAttributes=" + featureAttributes + ", "
        + "filterQuery=" + filterQuery + ", "
        + "detectionInterval=" + detectionInterval + ", "
        + "windowDelay=" + windowDelay + ", "
        + "lastUpdateTime=" + lastUpdateTime + ", "
        + "categoryField=" + categoryField + ", "
        + "detectorType=" + detectorType
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AnomalyDetector) {
      AnomalyDetector that = (AnomalyDetector) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && (this.index == null ? that.index() == null : this.index.equals(that.index()))
          && (this.type == null ? that.type() == null : this.type.equals(that.type()))
          && (this.version == null ? that.version() == null : this.version.equals(that.version()))
          && (this.sequenceNumber == null ? that.sequenceNumber() == null : this.sequenceNumber.equals(that.sequenceNumber()))
          && (this.primaryTerm == null ? that.primaryTerm() == null : this.primaryTerm.equals(that.primaryTerm()))
          && (this.score == null ? that.score() == null : this.score.equals(that.score()))
          && this.name.equals(that.name())
          && this.description.equals(that.description())
          && this.timeField.equals(that.timeField())
          && this.indices.equals(that.indices())
          && (this.shingleSize == null ? that.shingleSize() == null : this.shingleSize.equals(that.shingleSize()))
          && (this.schemaVersion == null ? that.schemaVersion() == null : this.schemaVersion.equals(that.schemaVersion()))
          && this.featureAttributes.equals(that.featureAttributes())
          && (this.filterQuery == null ? that.filterQuery() == null : this.filterQuery.equals(that.filterQuery()))
          && this.detectionInterval.equals(that.detectionInterval())
          && this.windowDelay.equals(that.windowDelay())
          && (this.lastUpdateTime == null ? that.lastUpdateTime() == null : this.lastUpdateTime.equals(that.lastUpdateTime()))
          && (this.categoryField == null ? that.categoryField() == null : this.categoryField.equals(that.categoryField()))
          && (this.detectorType == null ? that.detectorType() == null : this.detectorType.equals(that.detectorType()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : this.id.hashCode();
    h$ *= 1000003;
    h$ ^= (index == null) ? 0 : this.index.hashCode();
    h$ *= 1000003;
    h$ ^= (type == null) ? 0 : this.type.hashCode();
    h$ *= 1000003;
    h$ ^= (version == null) ? 0 : this.version.hashCode();
    h$ *= 1000003;
    h$ ^= (sequenceNumber == null) ? 0 : this.sequenceNumber.hashCode();
    h$ *= 1000003;
    h$ ^= (primaryTerm == null) ? 0 : this.primaryTerm.hashCode();
    h$ *= 1000003;
    h$ ^= (score == null) ? 0 : this.score.hashCode();
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= this.description.hashCode();
    h$ *= 1000003;
    h$ ^= this.timeField.hashCode();
    h$ *= 1000003;
    h$ ^= this.indices.hashCode();
    h$ *= 1000003;
    h$ ^= (shingleSize == null) ? 0 : this.shingleSize.hashCode();
    h$ *= 1000003;
    h$ ^= (schemaVersion == null) ? 0 : this.schemaVersion.hashCode();
    h$ *= 1000003;
    h$ ^= this.featureAttributes.hashCode();
    h$ *= 1000003;
    h$ ^= (filterQuery == null) ? 0 : this.filterQuery.hashCode();
    h$ *= 1000003;
    h$ ^= this.detectionInterval.hashCode();
    h$ *= 1000003;
    h$ ^= this.windowDelay.hashCode();
    h$ *= 1000003;
    h$ ^= (lastUpdateTime == null) ? 0 : this.lastUpdateTime.hashCode();
    h$ *= 1000003;
    h$ ^= (categoryField == null) ? 0 : this.categoryField.hashCode();
    h$ *= 1000003;
    h$ ^= (detectorType == null) ? 0 : this.detectorType.hashCode();
    return h$;
  }

  static final class Builder extends AnomalyDetector.Builder {
    private String id;
    private String index;
    private String type;
    private Integer version;
    private Integer sequenceNumber;
    private Integer primaryTerm;
    private Double score;
    private String name;
    private String description;
    private String timeField;
    private List<String> indices;
    private Integer shingleSize;
    private Integer schemaVersion;
    private List<AnomalyDetector.Feature> featureAttributes;
    private OpenSearchQuery filterQuery;
    private DetectorPeriod detectionInterval;
    private DetectorPeriod windowDelay;
    private Long lastUpdateTime;
    private List<String> categoryField;
    private String detectorType;
    Builder() {
    }
    @Override
    public AnomalyDetector.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public AnomalyDetector.Builder index(String index) {
      this.index = index;
      return this;
    }
    @Override
    public AnomalyDetector.Builder type(String type) {
      this.type = type;
      return this;
    }
    @Override
    public AnomalyDetector.Builder version(Integer version) {
      this.version = version;
      return this;
    }
    @Override
    public AnomalyDetector.Builder sequenceNumber(Integer sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
      return this;
    }
    @Override
    public AnomalyDetector.Builder primaryTerm(Integer primaryTerm) {
      this.primaryTerm = primaryTerm;
      return this;
    }
    @Override
    public AnomalyDetector.Builder score(Double score) {
      this.score = score;
      return this;
    }
    @Override
    public AnomalyDetector.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public AnomalyDetector.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public AnomalyDetector.Builder timeField(String timeField) {
      if (timeField == null) {
        throw new NullPointerException("Null timeField");
      }
      this.timeField = timeField;
      return this;
    }
    @Override
    public AnomalyDetector.Builder indices(List<String> indices) {
      if (indices == null) {
        throw new NullPointerException("Null indices");
      }
      this.indices = indices;
      return this;
    }
    @Override
    public AnomalyDetector.Builder shingleSize(Integer shingleSize) {
      this.shingleSize = shingleSize;
      return this;
    }
    @Override
    public AnomalyDetector.Builder schemaVersion(Integer schemaVersion) {
      this.schemaVersion = schemaVersion;
      return this;
    }
    @Override
    public AnomalyDetector.Builder featureAttributes(List<AnomalyDetector.Feature> featureAttributes) {
      if (featureAttributes == null) {
        throw new NullPointerException("Null featureAttributes");
      }
      this.featureAttributes = featureAttributes;
      return this;
    }
    @Override
    public AnomalyDetector.Builder filterQuery(OpenSearchQuery filterQuery) {
      this.filterQuery = filterQuery;
      return this;
    }
    @Override
    public AnomalyDetector.Builder detectionInterval(DetectorPeriod detectionInterval) {
      if (detectionInterval == null) {
        throw new NullPointerException("Null detectionInterval");
      }
      this.detectionInterval = detectionInterval;
      return this;
    }
    @Override
    public AnomalyDetector.Builder windowDelay(DetectorPeriod windowDelay) {
      if (windowDelay == null) {
        throw new NullPointerException("Null windowDelay");
      }
      this.windowDelay = windowDelay;
      return this;
    }
    @Override
    public AnomalyDetector.Builder lastUpdateTime(Long lastUpdateTime) {
      this.lastUpdateTime = lastUpdateTime;
      return this;
    }
    @Override
    public AnomalyDetector.Builder categoryField(List<String> categoryField) {
      this.categoryField = categoryField;
      return this;
    }
    @Override
    public AnomalyDetector.Builder detectorType(String detectorType) {
      this.detectorType = detectorType;
      return this;
    }
    @Override
    public AnomalyDetector build() {
      String missing = "";
      if (this.name == null) {
        missing += " name";
      }
      if (this.description == null) {
        missing += " description";
      }
      if (this.timeField == null) {
        missing += " timeField";
      }
      if (this.indices == null) {
        missing += " indices";
      }
      if (this.featureAttributes == null) {
        missing += " featureAttributes";
      }
      if (this.detectionInterval == null) {
        missing += " detectionInterval";
      }
      if (this.windowDelay == null) {
        missing += " windowDelay";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AnomalyDetector(
          this.id,
          this.index,
          this.type,
          this.version,
          this.sequenceNumber,
          this.primaryTerm,
          this.score,
          this.name,
          this.description,
          this.timeField,
          this.indices,
          this.shingleSize,
          this.schemaVersion,
          this.featureAttributes,
          this.filterQuery,
          this.detectionInterval,
          this.windowDelay,
          this.lastUpdateTime,
          this.categoryField,
          this.detectorType);
    }
  }

}
