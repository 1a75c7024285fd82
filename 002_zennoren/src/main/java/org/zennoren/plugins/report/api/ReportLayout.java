/*
 * Holds the page and print settings of a report as an immutable AutoValue object that Jackson
 * reads from and writes to JSON. The same JSON property names are used on the getters, the builder
 * setters and the creator parameters. builder() presets the format to PDF and every print flag to
 * false, so build() succeeds even when callers set nothing else. Page size, orientation, header
 * and footer are optional and stay empty until set. Both JSON creators go through builder(), so
 * deserialized layouts get the same defaults as layouts built in code.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.render.ReportFormat;

@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_ReportLayout.Builder.class)
@AutoValue
public abstract class ReportLayout {
    /**
     * These names tie the getters, the builder setters and the creator parameters to the same JSON
     * keys, so changing one of them changes the wire format in all three places at once.
     */
    public static final String FIELD_PAGESIZE = "page_size";
    public static final String FIELD_ORIENTATION = "orientation";
    public static final String FIELD_FORMAT = "format";
    public static final String FIELD_PRINT_HEADER = "print_header";
    public static final String FIELD_HEADER = "header";
    public static final String FIELD_PRINT_FOOTER = "print_footer";
    public static final String FIELD_FOOTER = "footer";
    public static final String FIELD_PRINT_PAGE_NUMBERS = "print_page_numbers";
    public static final String FIELD_PRINT_TOC = "print_toc";

    /**
     * builder() does not apply these two constants, so pageSize() and orientation() stay empty
     * unless they are set explicitly.
     */
    public static final ReportLayout.PageSize DEFAULT_PAGESIZE = ReportLayout.PageSize.LETTER;
    public static final ReportLayout.Orientation DEFAULT_ORIENTATION = ReportLayout.Orientation.PORTRAIT;

    /**
     * Serialized as the lowercase names given in the annotations, not as the constant names.
     */
    public enum Orientation {
        @JsonProperty("portrait")
        PORTRAIT,
        @JsonProperty("landscape")
        LANDSCAPE
    }


    /**
     * Each constant passes (width, height) in that order, so A4 gives getWidth() 21 and
     * getHeight() 29.7. The constructor assigns the fields in the opposite order from their
     * declaration, so new sizes must follow the parameter order.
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

    /**
     * An Optional property whose builder setter accepts null, and null leaves it empty.
     */
    @JsonProperty(FIELD_PAGESIZE)
    public abstract Optional<PageSize> pageSize();

    @JsonProperty(FIELD_ORIENTATION)
    public abstract Optional<Orientation> orientation();

    /**
     * Not wrapped in Optional, so it can be null if a caller passes null to the builder setter
     * after builder() has preset PDF.
     */
    @JsonProperty(FIELD_FORMAT)
    @Nullable
    public abstract ReportFormat format();

    /**
     * Primitive properties are required by AutoValue at build time, and builder() presets all four
     * flags so build() never fails on them.
     */
    @JsonProperty(FIELD_PRINT_HEADER)
    public abstract boolean printHeader();

    @JsonProperty(FIELD_HEADER)
    public abstract Optional<String> header();

    @JsonProperty(FIELD_PRINT_FOOTER)
    public abstract boolean printFooter();

    @JsonProperty(FIELD_FOOTER)
    public abstract Optional<String> footer();

    @JsonProperty(FIELD_PRINT_PAGE_NUMBERS)
    public abstract boolean printPageNumbers();

    @JsonProperty(FIELD_PRINT_TOC)
    public abstract boolean printToc();

    /**
     * Only format and the four flags are preset. Any later setter call overrides these presets.
     */
    public static Builder builder() {
        return new AutoValue_ReportLayout.Builder()
                .format(ReportFormat.PDF)
                .printHeader(false)
                .printFooter(false)
                .printPageNumbers(false)
                .printToc(false);
    }

    /**
     * Returns a builder holding this instance's values, for making a modified copy.
     */
    public abstract Builder toBuilder();

    /**
     * Yields format PDF, all flags false, and empty page size, orientation, header and footer.
     */
    public static ReportLayout empty() {
        return builder().build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_PAGESIZE)
        public abstract Builder pageSize(@Nullable ReportLayout.PageSize pageSize);

        @JsonProperty(FIELD_ORIENTATION)
        public abstract Builder orientation(@Nullable ReportLayout.Orientation orientation);

        @JsonProperty(FIELD_FORMAT)
        public abstract Builder format(@Nullable ReportFormat format);

        @JsonProperty(FIELD_PRINT_HEADER)
        public abstract Builder printHeader(boolean printHeader);

        @JsonProperty(FIELD_HEADER)
        public abstract Builder header(@Nullable String header);

        @JsonProperty(FIELD_PRINT_FOOTER)
        public abstract Builder printFooter(boolean printFooter);

        @JsonProperty(FIELD_FOOTER)
        public abstract Builder footer(@Nullable String footer);

        @JsonProperty(FIELD_PRINT_PAGE_NUMBERS)
        public abstract Builder printPageNumbers(boolean printPageNumbers);

        @JsonProperty(FIELD_PRINT_TOC)
        public abstract Builder printToc(boolean printToc);

        public abstract ReportLayout build();

        /**
         * Gives the same result as empty().
         */
        @JsonCreator
        public static ReportLayout create() {
            return ReportLayout.builder().build();
        }

        /**
         * A missing or null format is turned into PDF here. Passing null straight to the builder
         * setter would otherwise overwrite the PDF preset and leave format() null.
         */
        @JsonCreator
        public static ReportLayout create(@JsonProperty(FIELD_PAGESIZE) @Nullable ReportLayout.PageSize pageSize,
                                          @JsonProperty(FIELD_ORIENTATION) @Nullable ReportLayout.Orientation orientation,
                                          @JsonProperty(FIELD_FORMAT) @Nullable ReportFormat format,
                                          @JsonProperty(FIELD_PRINT_HEADER) boolean printHeader,
                                          @JsonProperty(FIELD_HEADER) @Nullable String header,
                                          @JsonProperty(FIELD_PRINT_FOOTER) boolean printFooter,
                                          @JsonProperty(FIELD_FOOTER) @Nullable String footer,
                                          @JsonProperty(FIELD_PRINT_PAGE_NUMBERS) boolean printPageNumbers,
                                          @JsonProperty(FIELD_PRINT_TOC) boolean printToc) {
            return ReportLayout.builder()
                    .pageSize(pageSize)
                    .orientation(orientation)
                    .format(Optional.ofNullable(format).orElse(ReportFormat.PDF))
                    .printHeader(printHeader)
                    .header(header)
                    .printFooter(printFooter)
                    .footer(footer)
                    .printPageNumbers(printPageNumbers)
                    .printToc(printToc)
                    .build();
        }

    }
}
