/*
 * Holds the immutable paging, search and sort arguments for listing investigations. The nested
 * Builder requires all eight values: it null-checks the five reference values in their setters and
 * tracks the three primitives in a bit set, so build can tell an unset int from one set to 0. The
 * accessors map JSON names such as per_page, timezone, sort_field, sort_direction and is_archived.
 * They also carry @DefaultValue and @Min/@Max annotations that this class never applies or checks.
 * equals and hashCode cover all eight values.
 */
package org.zennoren.plugins.mcp.tools.investigations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.ws.rs.DefaultValue;

import org.graylog2.rest.models.SortOrder;
import org.jspecify.annotations.Nullable;

final class AutoValue_ListInvestigationsTool_Parameters extends ListInvestigationsTool.Parameters {

  /**
   * The range annotations are declarations only; the constructor stores a page of 0 or a perPage
   * of 500 without complaint, and only a validator enforces them.
   */
  private final @Min(1) int page;

  private final @Min(1) @Max(100) int perPage;

  private final String query;

  private final String filters;

  private final String userTimezone;

  private final String sort;

  private final SortOrder order;

  private final boolean archived;

  private AutoValue_ListInvestigationsTool_Parameters(
      @Min(1) int page,
      @Min(1) @Max(100) int perPage,
      String query,
      String filters,
      String userTimezone,
      String sort,
      SortOrder order,
      boolean archived) {
    this.page = page;
    this.perPage = perPage;
    this.query = query;
    this.filters = filters;
    this.userTimezone = userTimezone;
    this.sort = sort;
    this.order = order;
    this.archived = archived;
  }

  @Min(1)
  @JsonProperty("page")
  @JsonPropertyDescription("Page number for pagination (default: 1)")
  @DefaultValue("1")
  @Override
  public int page() {
    return page;
  }

  @Min(1)
  @Max(100)
  @JsonProperty("per_page")
  @JsonPropertyDescription("Number of results per page (default: 15, max: 100)")
  @DefaultValue("15")
  @Override
  public int perPage() {
    return perPage;
  }

  @JsonProperty("query")
  @JsonPropertyDescription("Search query string (default: empty)")
  @DefaultValue("")
  @Override
  public String query() {
    return query;
  }

  @JsonProperty("filters")
  @JsonPropertyDescription("Filter criteria (default: empty)")
  @DefaultValue("")
  @Override
  public String filters() {
    return filters;
  }

  /**
   * The JSON name is timezone, not the Java name; sort_field and sort_direction likewise map to
   * sort and order, so callers must use the JSON names.
   */
  @JsonProperty("timezone")
  @JsonPropertyDescription("User timezone (default: UTC)")
  @DefaultValue("UTC")
  @Override
  public String userTimezone() {
    return userTimezone;
  }

  @JsonProperty("sort_field")
  @JsonPropertyDescription("Field to sort by (default: updated_at)")
  @DefaultValue("updated_at")
  @Override
  public String sort() {
    return sort;
  }

  @JsonProperty("sort_direction")
  @JsonPropertyDescription("Sort direction (asc or desc, default: asc)")
  @DefaultValue("asc")
  @Override
  public SortOrder order() {
    return order;
  }

  @JsonProperty("is_archived")
  @JsonPropertyDescription("Whether to show archived investigations (default: false)")
  @DefaultValue("false")
  @Override
  public boolean archived() {
    return archived;
  }

  @Override
  public String toString() {
    return "Parameters{"
        + "page=" + page + ", "
        + "perPage=" + perPage + ", "
        + "query=" + query + ", "
        + "filters=" + filters + ", "
        + "userTimezone=" + userTimezone + ", "
        + "sort=" + sort + ", "
        + "order=" + order + ", "
        + "archived=" + archived
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ListInvestigationsTool.Parameters) {
      ListInvestigationsTool.Parameters that = (ListInvestigationsTool.Parameters) o;
      // Primitives are compared with == and references with equals, without null checks, because
      // build refuses to create an instance with any null reference value.
      return this.page == that.page()
          && this.perPage == that.perPage()
          && this.query.equals(that.query())
          && this.filters.equals(that.filters())
          && this.userTimezone.equals(that.userTimezone())
          && this.sort.equals(that.sort())
          && this.order.equals(that.order())
          && this.archived == that.archived();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR chain as the create parameters. Ints go in as
    // their own value, so page 2 gives (1 * 1000003) ^ 2 = 1000001. archived contributes 1231 for
    // true and 1237 for false, the values Boolean.hashCode uses.
    int h = 1;
    h *= 1000003;
    h ^= this.page;
    h *= 1000003;
    h ^= this.perPage;
    h *= 1000003;
    h ^= this.query.hashCode();
    h *= 1000003;
    h ^= this.filters.hashCode();
    h *= 1000003;
    h ^= this.userTimezone.hashCode();
    h *= 1000003;
    h ^= this.sort.hashCode();
    h *= 1000003;
    h ^= this.order.hashCode();
    h *= 1000003;
    h ^= this.archived ? 1231 : 1237;
    return h;
  }

  static final class Builder extends ListInvestigationsTool.Parameters.Builder {
    private @Min(1) int page;
    private @Min(1) @Max(100) int perPage;
    private @Nullable String query;
    private @Nullable String filters;
    private @Nullable String userTimezone;
    private @Nullable String sort;
    private @Nullable SortOrder order;
    private boolean archived;
    /**
     * Bits 0, 1 and 2 record that page, perPage and archived were set, since a primitive field
     * cannot show "unset" through null; 7 means all three bits are set.
     */
    private byte set;
    Builder() {
    }
    @Override
    public ListInvestigationsTool.Parameters.Builder page(int page) {
      // Setting a value twice keeps the last one, and its bit stays set.
      this.page = page;
      set |= 1 << 0;
      return this;
    }
    @Override
    public ListInvestigationsTool.Parameters.Builder perPage(int perPage) {
      this.perPage = perPage;
      set |= 1 << 1;
      return this;
    }
    @Override
    public ListInvestigationsTool.Parameters.Builder query(String query) {
      // Reference setters reject null immediately, so the null checks in build catch only values
      // that were never set.
      if (query == null) {
        throw new NullPointerException("Null query");
      }
      this.query = query;
      return this;
    }
    @Override
    public ListInvestigationsTool.Parameters.Builder filters(String filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }
    @Override
    public ListInvestigationsTool.Parameters.Builder userTimezone(String userTimezone) {
      if (userTimezone == null) {
        throw new NullPointerException("Null userTimezone");
      }
      this.userTimezone = userTimezone;
      return this;
    }
    @Override
    public ListInvestigationsTool.Parameters.Builder sort(String sort) {
      if (sort == null) {
        throw new NullPointerException("Null sort");
      }
      this.sort = sort;
      return this;
    }
    @Override
    public ListInvestigationsTool.Parameters.Builder order(SortOrder order) {
      if (order == null) {
        throw new NullPointerException("Null order");
      }
      this.order = order;
      return this;
    }
    @Override
    public ListInvestigationsTool.Parameters.Builder archived(boolean archived) {
      this.archived = archived;
      set |= 1 << 2;
      return this;
    }
    @Override
    public ListInvestigationsTool.Parameters build() {
      // Example: after page(2) and archived(false) but no perPage, set is 1 | 4 = 5, not 7, so
      // build throws. The message lists every missing value in field order, here " perPage" plus
      // any reference values never set.
      if (set != 7
          || this.query == null
          || this.filters == null
          || this.userTimezone == null
          || this.sort == null
          || this.order == null) {
        StringBuilder missing = new StringBuilder();
        if ((set & (1 << 0)) == 0) {
          missing.append(" page");
        }
        if ((set & (1 << 1)) == 0) {
          missing.append(" perPage");
        }
        if (this.query == null) {
          missing.append(" query");
        }
        if (this.filters == null) {
          missing.append(" filters");
        }
        if (this.userTimezone == null) {
          missing.append(" userTimezone");
        }
        if (this.sort == null) {
          missing.append(" sort");
        }
        if (this.order == null) {
          missing.append(" order");
        }
        if ((set & (1 << 2)) == 0) {
          missing.append(" archived");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ListInvestigationsTool_Parameters(
          this.page,
          this.perPage,
          this.query,
          this.filters,
          this.userTimezone,
          this.sort,
          this.order,
          this.archived);
    }
  }

}
