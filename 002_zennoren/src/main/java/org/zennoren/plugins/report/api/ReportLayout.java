package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.render.ReportFormat;

/**
 * Page settings for rendering a report. An empty Optional means nothing was chosen. builder()
 * fills in only the format.
 */
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_ReportLayout.Builder.class)
@AutoValue
public abstract class ReportLayout {
    public static final String FIELD_PAGESIZE = "page_size";
    public static final String FIELD_ORIENTATION = "orientation";
    public static final String FIELD_FORMAT = "format";

    /**
     * Neither builder() nor create() applies these, so an unset page size or orientation stays an
     * empty Optional.
     */
    public static final ReportLayout.PageSize DEFAULT_PAGESIZE = ReportLayout.PageSize.LETTER;
    public static final ReportLayout.Orientation DEFAULT_ORIENTATION = ReportLayout.Orientation.PORTRAIT;

    public enum Orientation {
        @JsonProperty("portrait")
        PORTRAIT,
        @JsonProperty("landscape")
        LANDSCAPE
    }


    /**
     * Dimensions are in centimetres with width first: A4 is 21 × 29.7 and letter is 21.6 × 27.9.
     * Orientation does not swap them here.
     */
    public enum PageSize {
        @JsonProperty("a4")
        A4(21d, 29.7d),
        @JsonProperty("letter")
        LETTER(21.6d, 27.9d);

        private final double height;
        private final double width;

        PageSize(double width, double height) {
            this.height = height;
            this.width = width;
        }

        public double getHeight() {
            return height;
        }

        public double getWidth() {
            return width;
        }
    }

    @JsonProperty(FIELD_PAGESIZE)
    public abstract Optional<PageSize> pageSize();

    @JsonProperty(FIELD_ORIENTATION)
    public abstract Optional<Orientation> orientation();

    @JsonProperty(FIELD_FORMAT)
    @Nullable
    public abstract ReportFormat format();

    public static Builder builder() {
        return new AutoValue_ReportLayout.Builder()
                .format(ReportFormat.PDF);
    }

    public abstract Builder toBuilder();

    public static ReportLayout empty() {
        return builder().build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_PAGESIZE)
        public abstract Builder pageSize(@Nullable ReportLayout.PageSize pageSize);

        @JsonProperty(FIELD_ORIENTATION)
        public abstract Builder orientation(@Nullable ReportLayout.Orientation orientation);

        /**
         * A null argument is kept as a null format. Only create(...) replaces it with PDF.
         */
        @JsonProperty(FIELD_FORMAT)
        public abstract Builder format(@Nullable ReportFormat format);

        public abstract ReportLayout build();

        /**
         * Gives the same result as empty(): PDF format and no page size or orientation.
         */
        @JsonCreator
        public static ReportLayout create() {
            return ReportLayout.builder().build();
        }

        @JsonCreator
        public static ReportLayout create(@JsonProperty(FIELD_PAGESIZE) @Nullable ReportLayout.PageSize pageSize,
                                          @JsonProperty(FIELD_ORIENTATION) @Nullable ReportLayout.Orientation orientation,
                                          @JsonProperty(FIELD_FORMAT) @Nullable ReportFormat format) {
            return ReportLayout.builder()
                    .pageSize(pageSize)
                    .orientation(orientation)
                    .format(Optional.ofNullable(format).orElse(ReportFormat.PDF))
                    .build();
        }

    }
}
