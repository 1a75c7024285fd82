/*
 * Holds mutable print settings for a PDF render: orientation, page size, logo, and header and
 * footer content with their on/off flags. getFormattedHeader and getFormattedFooter turn these
 * into HTML snippets. Both fill one shared flex-row template and return empty when their print
 * flag is off. The derived getters carry @JsonIgnore, so Jackson serializes only the plain
 * settings.
 */
package org.zennoren.plugins.report.render.pdf;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

public class PrintOptions {

    /**
     * The logo value is inserted verbatim as the img src, with size capped at 50px high and 130px
     * wide.
     */
    private static final String logoTemplate = "<div style=\"min-width: 130px\"><img src=\"%s\" alt=\"Report logo\" style=\"max-height: 50px; max-width: 130px;\"/></div>\n";

    public enum Orientation {
        PORTRAIT("portrait"),
        LANDSCAPE("landscape");

        private final String serialFormat;

        Orientation(String serialFormat) {
            this.serialFormat = serialFormat;
        }

        /**
         * Gives the lower-case form, e.g. "landscape", while name() still returns "LANDSCAPE".
         */
        @Override
        public String toString() {
            return serialFormat;
        }
    }

    /**
     * The two %s slots are filled in order: logo then header text for the header, page numbers
     * then footer text for the footer. Both values are inserted without HTML escaping.
     */
    private static final String headerFooterTemplate = """
            <div style='font-size: 12px; display: flex; font-family: Arial; justify-content: flex-start; align-items: center; gap: 15px; padding: 0 0.3in;'>
              %s
              %s
            </div>
            """;

    /**
     * The pageNumber and totalPages class names are the placeholders Chrome fills in when it
     * prints header and footer templates.
     */
    private static final String pageNumberTemplate = "<div style=\"min-width: 130px\">Page <span class=\"pageNumber\"></span> of <span class=\"totalPages\"></span></div>\n";

    private Orientation orientation = Orientation.PORTRAIT;

    private PageSize pageSize = new PageSize();

    private String logo = "";

    private boolean printHeader = false;

    private String header = "";

    private boolean printFooter = false;

    private String footer = "";

    private boolean printPageNumbers = false;


    public Orientation getOrientation() {
        return orientation;
    }

    public PageSize getPageSize() {
        return pageSize;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    @JsonIgnore
    public boolean isLandscape() {
        return orientation.equals(Orientation.LANDSCAPE);
    }

    public void setPageSize(PageSize pageSize) {
        this.pageSize = pageSize;
    }

    @JsonIgnore
    public Optional<String> getFormattedHeader() {

        // A blank logo is passed through unchanged, empty or whitespace, so no img tag is emitted.
        // For example, "" leaves the first slot empty and "  " leaves it as two spaces.
        final String logo = this.logo.isBlank() ? this.logo : logoTemplate.formatted(this.logo);

        // With printHeader false the result is empty even when header text or a logo is set.
        return printHeader ?
                Optional.of(headerFooterTemplate.formatted(logo, header)) :
                Optional.empty();
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    @JsonIgnore
    public Optional<String> getFormattedFooter() {

        // Page numbers only ever appear inside the footer, so printPageNumbers without printFooter
        // prints no numbers.
        final String pageNumbers = printPageNumbers ? pageNumberTemplate : "";
        return printFooter ?
                Optional.of(headerFooterTemplate.formatted(pageNumbers, footer)) :
                Optional.empty();
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getFooter() {
        return footer;
    }

    public boolean isPrintPageNumbers() {
        return printPageNumbers;
    }

    public void setPrintPageNumbers(boolean printPageNumbers) {
        this.printPageNumbers = printPageNumbers;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public boolean isPrintHeader() {
        return printHeader;
    }

    public void setPrintHeader(boolean printHeader) {
        this.printHeader = printHeader;
    }

    public boolean isPrintFooter() {
        return printFooter;
    }

    public void setPrintFooter(boolean printFooter) {
        this.printFooter = printFooter;
    }
}
