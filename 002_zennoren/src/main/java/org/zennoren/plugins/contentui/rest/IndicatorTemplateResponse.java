/*
 * Carries the color and indicator settings of one indicator template to the UI. It is built from a
 * stored IndicatorTemplate through of and can also be read from JSON through its Builder. It omits
 * the template's title, description and type; the resource uses type as the map key instead, with
 * this object as the value.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.contentui.IndicatorTemplate;

@JsonDeserialize(builder = IndicatorTemplateResponse.Builder.class)
@AutoValue
public abstract class IndicatorTemplateResponse {

    /**
     * Shared by the accessor and the builder setter, so both use the same JSON name.
     */
    private static final String FIELD_DEFAULT_INDICATOR = "defaultIndicator";

    @JsonProperty("info")
    @Nullable
    public abstract List<String> info();

    @JsonProperty("primary")
    @Nullable
    public abstract List<String> primary();

    @JsonProperty("success")
    @Nullable
    public abstract List<String> success();

    @JsonProperty("warning")
    @Nullable
    public abstract List<String> warning();

    @JsonProperty("danger")
    @Nullable
    public abstract List<String> danger();

    /**
     * Published under the JSON name default, not defaultColor.
     */
    @JsonProperty("default")
    @Nullable
    public abstract List<String> defaultColor();

    @JsonProperty("gray")
    @Nullable
    public abstract List<String> gray();

    @JsonProperty("indicator")
    public abstract String indicator();

    @JsonProperty(FIELD_DEFAULT_INDICATOR)
    @Nullable
    public abstract String defaultIndicator();

    /**
     * Copies the nine display fields one by one; a template with a null indicator fails here
     * because that property is required.
     */
    public static IndicatorTemplateResponse of(IndicatorTemplate template) {
        return Builder.builder()
                      .info(template.info())
                      .primary(template.primary())
                      .success(template.success())
                      .warning(template.warning())
                      .danger(template.danger())
                      .defaultColor(template.defaultColor())
                      .gray(template.gray())
                      .indicator(template.indicator())
                      .defaultIndicator(template.defaultIndicator())
                      .build();
    }

    /**
     * Unknown JSON fields are skipped when Jackson fills this builder, so extra properties in the
     * input do not fail deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("info")
        public abstract Builder info(List<String> info);

        @JsonProperty("primary")
        public abstract Builder primary(List<String> primary);

        @JsonProperty("success")
        public abstract Builder success(List<String> success);

        @JsonProperty("warning")
        public abstract Builder warning(List<String> warning);

        @JsonProperty("danger")
        public abstract Builder danger(List<String> danger);

        @JsonProperty("indicator")
        public abstract Builder indicator(String indicator);

        @JsonProperty("default")
        public abstract Builder defaultColor(List<String> defaultColor);

        @JsonProperty("gray")
        public abstract Builder gray(List<String> gray);

        @JsonProperty(FIELD_DEFAULT_INDICATOR)
        public abstract Builder defaultIndicator(String defaultIndicator);

        public abstract IndicatorTemplateResponse build();

        /**
         * Marked as Jackson's creator, so Jackson obtains an empty builder here, fills it through
         * the annotated setters and then calls build.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_IndicatorTemplateResponse.Builder();
        }
    }
}
