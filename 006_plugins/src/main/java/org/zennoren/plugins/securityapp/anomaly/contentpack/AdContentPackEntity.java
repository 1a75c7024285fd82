/*
 * Describes the JSON shape of an exported anomaly detector inside a content pack. Every value is a
 * ValueReference, or a list of them, so a content pack can carry either fixed values or
 * parameters. The FLD_ constants name the keys. The annotated abstract accessors define the
 * output, and create is the Jackson entry point that builds the concrete
 * AutoValue_AdContentPackEntity.
 */
package org.zennoren.plugins.securityapp.anomaly.contentpack;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

@JsonAutoDetect
@AutoValue
public abstract class AdContentPackEntity
{
    /**
     * These constants are shared by the accessors, the create parameters and the implementing
     * class. Changing one renames the serialized key, and packs written under the old key would
     * then fail to load.
     */
    public static final String FLD_NAME = "name";
    public static final String FLD_TITLE = "title";
    public static final String FLD_DESCRIPTION = "description";
    public static final String FLD_TIME_FIELD = "time_field";
    public static final String FLD_INDICES = "indices";
    public static final String FLD_CATEGORICAL_FIELDS = "categorical_fields";
    public static final String FLD_FEATURE_FIELDS = "feature_fields";
    public static final String FLD_DETECTOR_INTERVAL_MINUTES = "detector_interval_minutes";
    public static final String FLD_WINDOW_DELAY_MINUTES = "window_delay_minutes";
    public static final String FLD_SHINGLE_SIZE = "shingle_size";

    @JsonProperty(FLD_NAME)
    public abstract ValueReference name();
    @JsonProperty(FLD_TITLE)
    public abstract ValueReference title();
    @JsonProperty(FLD_DESCRIPTION)
    public abstract ValueReference description();

    @JsonProperty(FLD_TIME_FIELD)
    public abstract ValueReference timeField();
    @JsonProperty(FLD_INDICES)
    public abstract List<ValueReference> indices();
    @JsonProperty(FLD_CATEGORICAL_FIELDS)
    public abstract List<ValueReference> categoricalFields();
    /**
     * Each element is an AdFeatureFieldEntity, so every feature is nested as an object with its
     * own three keys.
     */
    @JsonProperty(FLD_FEATURE_FIELDS)
    public abstract List<AdFeatureFieldEntity> featureFields();
    @JsonProperty(FLD_DETECTOR_INTERVAL_MINUTES)
    public abstract ValueReference detectorIntervalMinutes();
    @JsonProperty(FLD_WINDOW_DELAY_MINUTES)
    public abstract ValueReference windowDelayMinutes();
    @JsonProperty(FLD_SHINGLE_SIZE)
    public abstract ValueReference shingleSize();

    /**
     * Jackson calls this with the value found under each key. With default Jackson settings a
     * missing key arrives as null, and the constructor then throws NullPointerException naming
     * that field.
     */
    @JsonCreator
    public static AdContentPackEntity create(
            @JsonProperty(FLD_NAME) ValueReference name,
            @JsonProperty(FLD_TITLE) ValueReference title,
            @JsonProperty(FLD_DESCRIPTION) ValueReference description,
            @JsonProperty(FLD_TIME_FIELD) ValueReference timeField,
            @JsonProperty(FLD_INDICES) List<ValueReference> indices,
            @JsonProperty(FLD_CATEGORICAL_FIELDS) List<ValueReference> categoricalFields,
            @JsonProperty(FLD_FEATURE_FIELDS) List<AdFeatureFieldEntity> featureFields,
            @JsonProperty(FLD_DETECTOR_INTERVAL_MINUTES) ValueReference detectorIntervalMinutes,
            @JsonProperty(FLD_WINDOW_DELAY_MINUTES) ValueReference windowDelayMinutes,
            @JsonProperty(FLD_SHINGLE_SIZE) ValueReference shingleSize
    ) {
        // The argument order must match the constructor order, because every parameter except the
        // lists has the same type and a swap would still compile.
        return new AutoValue_AdContentPackEntity(
                name,
                title,
                description,
                timeField,
                indices,
                categoricalFields,
                featureFields,
                detectorIntervalMinutes,
                windowDelayMinutes,
                shingleSize
        );
    }
}
