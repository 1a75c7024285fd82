/*
 * Holds a report's page layout settings as an immutable value, built through a Builder or copied
 * from an existing value with toBuilder. The builder turns null inputs for page size, orientation,
 * header and footer into empty Optionals, and leaves format nullable. It tracks the four print
 * flags in a bitmask, and build throws IllegalStateException unless all four were set. Otherwise
 * build passes every field to the private constructor, and equals and hashCode cover the same nine
 * properties.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.render.ReportFormat;

final class AutoValue_ReportLayout extends ReportLayout {

  private final Optional<PageSize> pageSize;

  private final Optional<Orientation> orientation;

  private final @Nullable ReportFormat format;

  private final boolean printHeader;

  /**
   * Nothing here ties the header text to printHeader, or the footer text to printFooter, so a
   * header can be present while printHeader is false.
   */
  private final Optional<String> header;

  private final boolean printFooter;

  private final Optional<String> footer;

  private final boolean printPageNumbers;

  private final boolean printToc;

  private AutoValue_ReportLayout(
      Optional<PageSize> pageSize,
      Optional<Orientation> orientation,
      @Nullable ReportFormat format,
      boolean printHeader,
      Optional<String> header,
      boolean printFooter,
      Optional<String> footer,
      boolean printPageNumbers,
      boolean printToc) {
    this.pageSize = pageSize;
    this.orientation = orientation;
    this.format = format;
    this.printHeader = printHeader;
    this.header = header;
    this.printFooter = printFooter;
    this.footer = footer;
    this.printPageNumbers = printPageNumbers;
    this.printToc = printToc;
  }

  @JsonProperty("page_size")
  @Override
  public Optional<PageSize> pageSize() {
    return pageSize;
  }

  @JsonProperty("orientation")
  @Override
  public Optional<Orientation> orientation() {
    return orientation;
  }

  @JsonProperty("format")
  @Nullable
  @Override
  public ReportFormat format() {
    return format;
  }

  @JsonProperty("print_header")
  @Override
  public boolean printHeader() {
    return printHeader;
  }

  @JsonProperty("header")
  @Override
  public Optional<String> header() {
    return header;
  }

  @JsonProperty("print_footer")
  @Override
  public boolean printFooter() {
    return printFooter;
  }

  @JsonProperty("footer")
  @Override
  public Optional<String> footer() {
    return footer;
  }

  @JsonProperty("print_page_numbers")
  @Override
  public boolean printPageNumbers() {
    return printPageNumbers;
  }

  @JsonProperty("print_toc")
  @Override
  public boolean printToc() {
    return printToc;
  }

  @Override
  public String toString() {
    return "ReportLayout{"
        + "pageSize=" + pageSize + ", "
        + "orientation=" + orientation + ", "
        + "format=" + format + ", "
        + "printHeader=" + printHeader + ", "
        + "header=" + header + ", "
        + "printFooter=" + printFooter + ", "
        + "footer=" + footer + ", "
        + "printPageNumbers=" + printPageNumbers + ", "
        + "printToc=" + printToc
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportLayout) {
      ReportLayout that = (ReportLayout) o;
      // Works with any ReportLayout through its accessors. format is the only field compared
      // null-safely, because the Optionals are never null.
      return this.pageSize.equals(that.pageSize())
          && this.orientation.equals(that.orientation())
          && (this.format == null ? that.format() == null : this.format.equals(that.format()))
          && this.printHeader == that.printHeader()
          && this.header.equals(that.header())
          && this.printFooter == that.printFooter()
          && this.footer.equals(that.footer())
          && this.printPageNumbers == that.printPageNumbers()
          && this.printToc == that.printToc();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Same scheme as ReportConfiguration: multiply by 1000003 and XOR in each property's hash in
    // declaration order. A null format contributes 0, and booleans contribute 1231 or 1237.
    h$ ^= pageSize.hashCode();
    h$ *= 1000003;
    h$ ^= orientation.hashCode();
    h$ *= 1000003;
    h$ ^= (format == null) ? 0 : format.hashCode();
    h$ *= 1000003;
    h$ ^= printHeader ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= header.hashCode();
    h$ *= 1000003;
    h$ ^= printFooter ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= footer.hashCode();
    h$ *= 1000003;
    h$ ^= printPageNumbers ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= printToc ? 1231 : 1237;
    return h$;
  }

  @Override
  public ReportLayout.Builder toBuilder() {
    return new AutoValue_ReportLayout.Builder(this);
  }

  static final class Builder extends ReportLayout.Builder {
    /**
     * Defaulting to Optional.empty() means an unset page size, orientation, header or footer is
     * built as empty rather than null.
     */
    private Optional<PageSize> pageSize = Optional.empty();
    private Optional<Orientation> orientation = Optional.empty();
    private ReportFormat format;
    private boolean printHeader;
    private Optional<String> header = Optional.empty();
    private boolean printFooter;
    private Optional<String> footer = Optional.empty();
    private boolean printPageNumbers;
    private boolean printToc;
    /**
     * Bits 1, 2, 4 and 8 mark printHeader, printFooter, printPageNumbers and printToc as set, so
     * all four together make 15.
     */
    private byte set$0;

    Builder() {
    }

    Builder(ReportLayout source) {
      this.pageSize = source.pageSize();
      this.orientation = source.orientation();
      this.format = source.format();
      this.printHeader = source.printHeader();
      this.header = source.header();
      this.printFooter = source.printFooter();
      this.footer = source.footer();
      this.printPageNumbers = source.printPageNumbers();
      this.printToc = source.printToc();
      // 15 marks all four flags as set, since they were copied from source.
      set$0 = (byte) 15;
    }

    @Override
    public ReportLayout.Builder pageSize(@Nullable PageSize pageSize) {
      // Because of Optional.ofNullable, passing null resets a previously set page size to empty
      // instead of throwing.
      this.pageSize = Optional.ofNullable(pageSize);
      return this;
    }

    @Override
    public ReportLayout.Builder orientation(@Nullable Orientation orientation) {
      this.orientation = Optional.ofNullable(orientation);
      return this;
    }

    @Override
    public ReportLayout.Builder format(@Nullable ReportFormat format) {
      // format stores null as null rather than wrapping it, so format() can return null.
      this.format = format;
      return this;
    }

    @Override
    public ReportLayout.Builder printHeader(boolean printHeader) {
      this.printHeader = printHeader;
      // Passing false still sets the bit; only a setter that was never called leaves it clear.
      set$0 |= 1;
      return this;
    }

    @Override
    public ReportLayout.Builder header(@Nullable String header) {
      this.header = Optional.ofNullable(header);
      return this;
    }

    @Override
    public ReportLayout.Builder printFooter(boolean printFooter) {
      this.printFooter = printFooter;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public ReportLayout.Builder footer(@Nullable String footer) {
      this.footer = Optional.ofNullable(footer);
      return this;
    }

    @Override
    public ReportLayout.Builder printPageNumbers(boolean printPageNumbers) {
      this.printPageNumbers = printPageNumbers;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public ReportLayout.Builder printToc(boolean printToc) {
      this.printToc = printToc;
      set$0 |= (byte) 8;
      return this;
    }

    @Override
    public ReportLayout build() {
      // Example: if only printHeader and printToc were called, set$0 is 1 | 8 = 9, so the
      // exception reads "Missing required properties: printFooter printPageNumbers".
      if (set$0 != 15) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" printHeader");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" printFooter");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" printPageNumbers");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" printToc");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Argument order must match the constructor. The four booleans and the two Optional<String>
      // values share types, so a swap would compile without error.
      return new AutoValue_ReportLayout(
          this.pageSize,
          this.orientation,
          this.format,
          this.printHeader,
          this.header,
          this.printFooter,
          this.footer,
          this.printPageNumbers,
          this.printToc);
    }
  }

}
