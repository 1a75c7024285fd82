/*
 * Immutable, JSON-mapped state for a risk-score threshold processor: a threshold value plus a map
 * from asset id to risk score. It is built through an AutoValue builder, which Jackson also uses
 * to read stored documents. Instances come from builder() or toBuilder(), and each new builder
 * already carries this state's type name.
 */
package org.zennoren.plugins.securityapp.asset.processor.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonDeserialize(builder = RiskScoreThresholdState.Builder.class)
@JsonAutoDetect
@JsonTypeName(RiskScoreThresholdState.NAME)
public abstract class RiskScoreThresholdState implements AssetEventProcessorState {
    /**
     * Type name written into the type property by Builder.create and used as the JSON subtype
     * name.
     */
    public static final String NAME = "risk_score_threshold_state";

    public static final String FIELD_THRESHOLD = "threshold";
    public static final String FIELD_ASSET_RISK_SCORES = "asset_risk_scores";

    /**
     * @return the threshold
     */
    @JsonProperty(FIELD_THRESHOLD)
    public abstract double threshold();

    /**
     * @return mapping of asset id to risk score
     */
    @JsonProperty(FIELD_ASSET_RISK_SCORES)
    public abstract Map<String, Double> assetRiskScores();

    /**
     * Copies every property into a new builder, so an updated score map is stored as a new
     * immutable instance.
     */
    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @ObjectId
        @Id
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("type")
        public abstract Builder type(String type);


        @JsonProperty("event_definition_id")
        public abstract Builder eventDefinitionId(String id);

        @JsonProperty(FIELD_THRESHOLD)
        public abstract Builder threshold(double threshold);

        @JsonProperty(FIELD_ASSET_RISK_SCORES)
        public abstract Builder assetRiskScores(Map<String, Double> assetRiskScores);

        public abstract RiskScoreThresholdState build();

        @JsonCreator
        public static Builder create() {
            // Presetting type means callers need not set it. Jackson calls this creator and then
            // the setters, so a type present in the JSON replaces the preset value.
            return new AutoValue_RiskScoreThresholdState.Builder().type(NAME);
        }
    }
}
