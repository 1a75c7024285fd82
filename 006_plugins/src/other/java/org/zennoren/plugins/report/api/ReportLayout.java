/*
 * Describes a report's page height, width and orientation as an immutable AutoValue value, which
 * ReportConfiguration holds as its nullable layout. Instances come from the builder or from the
 * Builder's create factories. defaultOptions() fixes height 29.7, width 21 and portrait
 * orientation.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_ReportLayout.Builder.class)
@AutoValue
public abstract class ReportLayout {
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_WIDTH = "width";
    public static final String FIELD_ORIENTATION = "orientation";

    /**
     * Serialized in lowercase as "portrait" or "landscape" through the JsonProperty name on each
     * constant.
     */
    public enum LayoutOrientation {

        @JsonProperty("portrait")
        PORTRAIT,

        @JsonProperty("landscape")
        LANDSCAPE
    }

    @JsonProperty(FIELD_HEIGHT)
    public abstract double height();

    @JsonProperty(FIELD_WIDTH)
    public abstract double width();

    @JsonProperty(FIELD_ORIENTATION)
    public abstract LayoutOrientation orientation();

    public static Builder builder() {
        return new AutoValue_ReportLayout.Builder();
    }

    public abstract Builder toBuilder();

    public static ReportLayout defaultOptions() {
        // Goes through Builder.create, which sets all three properties before building, so no
        // missing-property check can fail here.
        return ReportLayout.Builder.create(29.7, 21, LayoutOrientation.PORTRAIT);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_HEIGHT)
        public abstract Builder height(double height);

        @JsonProperty(FIELD_WIDTH)
        public abstract Builder width(double width);

        @JsonProperty(FIELD_ORIENTATION)
        public abstract Builder orientation(LayoutOrientation orientation);

        public abstract ReportLayout build();

        @JsonCreator
        public static ReportLayout create(
                @JsonProperty(FIELD_HEIGHT) double height,
                @JsonProperty(FIELD_WIDTH) double width,
                @JsonProperty(FIELD_ORIENTATION) LayoutOrientation orientation
        ) {
            return ReportLayout.builder()
                    .height(height)
                    .width(width)
                    .orientation(orientation)
                    .build();
        }

        /**
         * This no-argument variant takes no input and returns defaultOptions(), so every layout it
         * produces has height 29.7, width 21 and portrait orientation.
         */
        @JsonCreator
        public static ReportLayout create() {
            return ReportLayout.defaultOptions();
        }
    }
}
