/*
 * Describes one feature of a detector in content pack form as three ValueReferences: feature name,
 * field name and operation. The instances are built by create, which Jackson uses, or by of, which
 * converts a stored FeatureField.
 */
package org.zennoren.plugins.securityapp.anomaly.contentpack;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.securityapp.anomaly.config.FeatureField;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

@JsonAutoDetect
@AutoValue
public abstract class AdFeatureFieldEntity {

    /**
     * The key names are shared with the implementing class's accessor annotations, so renaming one
     * changes the serialized form.
     */
    public static final String FLD_FEATURE_NAME = "feature_name";
    public static final String FLD_FIELD_NAME = "field_name";
    public static final String FLD_OPERATION = "operation";

    @JsonProperty(FLD_FEATURE_NAME)
    public abstract ValueReference featureName();

    @JsonProperty(FLD_FIELD_NAME)
    public abstract ValueReference fieldName();

    @JsonProperty(FLD_OPERATION)
    public abstract ValueReference operation();

    @JsonCreator
    public static AdFeatureFieldEntity create(
            @JsonProperty(AdFeatureFieldEntity.FLD_FEATURE_NAME) ValueReference featureName,
            @JsonProperty(AdFeatureFieldEntity.FLD_FIELD_NAME) ValueReference fieldName,
            @JsonProperty(AdFeatureFieldEntity.FLD_OPERATION) ValueReference operation
    ) {
        return new AutoValue_AdFeatureFieldEntity(featureName, fieldName, operation);
    }

    /**
     * Wraps each of the three FeatureField values with ValueReference.of, so exported features
     * carry fixed values rather than parameters. If any of those wrapped values comes out null,
     * create throws NullPointerException.
     */
    public static AdFeatureFieldEntity of(FeatureField field) {
        return create(ValueReference.of(field.featureName()), ValueReference.of(field.fieldName()), ValueReference.of(field.operation()));
    }
}
