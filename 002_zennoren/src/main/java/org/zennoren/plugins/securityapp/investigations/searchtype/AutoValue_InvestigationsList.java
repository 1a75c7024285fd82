/*
 * Concrete immutable InvestigationsList holding thirteen values: name, time range, query, streams,
 * stream categories, type, id, filter, used search filters, page, per-page size, attribute filters
 * and an optional sort. Instances come from its Builder: setters fill mutable fields, then
 * autoBuild() checks the required ones and passes all thirteen values to the private constructor.
 * toBuilder() works the other way and seeds a Builder from an existing instance, so one value can
 * change while the rest carry over. equals and hashCode cover every field, so instances with the
 * same settings are interchangeable as map keys or set members.
 */
package org.zennoren.plugins.securityapp.investigations.searchtype;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.Filter;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;
import org.graylog2.database.filtering.AttributeFilter;

/**
 * Fields are final and set only by the constructor, and accessors return them as stored.
 * Collections are kept by reference, not copied, so their contents change only if whoever passed
 * them in later mutates them.
 */
final class AutoValue_InvestigationsList extends InvestigationsList {

  /**
   * When built through Builder, name, timerange, query and sort are never null: the builder starts
   * them as Optional.empty() and wraps nulls with Optional.ofNullable.
   */
  private final Optional<String> name;

  private final Optional<DerivedTimeRange> timerange;

  private final Optional<BackendQuery> query;

  /**
   * Required: the builder rejects null here and autoBuild() fails if it was never set. The same
   * holds for type, filters and attributes, so equals and hashCode dereference all four without a
   * check.
   */
  private final Set<String> streams;

  /**
   * streamCategories, id and filter are the only nullable fields; equals and hashCode handle null
   * for these three alone.
   */
  @Nullable
  private final Set<String> streamCategories;

  private final String type;

  @Nullable
  private final String id;

  @Nullable
  private final Filter filter;

  private final List<UsedSearchFilter> filters;

  /**
   * page and perPage are primitives, so an unset value cannot be seen as null; the builder tracks
   * them with bits in setFields instead.
   */
  private final int page;

  private final int perPage;

  private final List<AttributeFilter> attributes;

  private final Optional<SortConfig> sort;

  /**
   * Only autoBuild() calls this, after its checks have passed, so no validation is repeated here.
   */
  private AutoValue_InvestigationsList(
      Optional<String> name,
      Optional<DerivedTimeRange> timerange,
      Optional<BackendQuery> query,
      Set<String> streams,
      @Nullable Set<String> streamCategories,
      String type,
      @Nullable String id,
      @Nullable Filter filter,
      List<UsedSearchFilter> filters,
      int page,
      int perPage,
      List<AttributeFilter> attributes,
      Optional<SortConfig> sort) {
    this.name = name;
    this.timerange = timerange;
    this.query = query;
    this.streams = streams;
    this.streamCategories = streamCategories;
    this.type = type;
    this.id = id;
    this.filter = filter;
    this.filters = filters;
    this.page = page;
    this.perPage = perPage;
    this.attributes = attributes;
    this.sort = sort;
  }

  @JsonProperty
  @Override
  public Optional<String> name() {
    return name;
  }

  @JsonProperty
  @Override
  public Optional<DerivedTimeRange> timerange() {
    return timerange;
  }

  @JsonProperty
  @Override
  public Optional<BackendQuery> query() {
    return query;
  }

  @JsonProperty
  @Override
  public Set<String> streams() {
    return streams;
  }

  @JsonProperty
  @Nullable
  @Override
  public Set<String> streamCategories() {
    return streamCategories;
  }

  @Override
  public String type() {
    return type;
  }

  @JsonProperty
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @Nullable
  @Override
  public Filter filter() {
    return filter;
  }

  @JsonProperty("filters")
  @Override
  public List<UsedSearchFilter> filters() {
    return filters;
  }

  @JsonProperty
  @Override
  public int page() {
    return page;
  }

  @JsonProperty
  @Override
  public int perPage() {
    return perPage;
  }

  @JsonProperty
  @Override
  public List<AttributeFilter> attributes() {
    return attributes;
  }

  @JsonProperty
  @Override
  public Optional<SortConfig> sort() {
    return sort;
  }

  @Override
  public String toString() {
    // Prints every field in declaration order, including type and filter. Optional fields print
    // through Optional.toString, so an unset sort shows as Optional.empty.
    return "InvestigationsList{"
        + "name=" + name + ", "
        + "timerange=" + timerange + ", "
        + "query=" + query + ", "
        + "streams=" + streams + ", "
        + "streamCategories=" + streamCategories + ", "
        + "type=" + type + ", "
        + "id=" + id + ", "
        + "filter=" + filter + ", "
        + "filters=" + filters + ", "
        + "page=" + page + ", "
        + "perPage=" + perPage + ", "
        + "attributes=" + attributes + ", "
        + "sort=" + sort
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any InvestigationsList, not only this class, and reads the other side through its
    // accessors.
    if (o instanceof InvestigationsList) {
      InvestigationsList that = (InvestigationsList) o;
      // For nullable fields, two nulls count as equal; Optional fields compare by content, so two
      // empty sorts match.
      return this.name.equals(that.name())
          && this.timerange.equals(that.timerange())
          && this.query.equals(that.query())
          && this.streams.equals(that.streams())
          && (this.streamCategories == null ? that.streamCategories() == null : this.streamCategories.equals(that.streamCategories()))
          && this.type.equals(that.type())
          && (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && (this.filter == null ? that.filter() == null : this.filter.equals(that.filter()))
          && this.filters.equals(that.filters())
          && this.page == that.page()
          && this.perPage == that.perPage()
          && this.attributes.equals(that.attributes())
          && this.sort.equals(that.sort());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying h by 1000003 and XOR-ing in the field's hash: 0 for a
    // null nullable field, and the raw int for page and perPage. Example: after the name step h
    // equals 1000003 ^ name.hashCode(). Because the multiplier is applied before every field,
    // order matters, so swapping the values of two fields usually changes the result. The fields
    // used are the same as in equals, which keeps the two consistent.
    int h = 1;
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.timerange.hashCode();
    h *= 1000003;
    h ^= this.query.hashCode();
    h *= 1000003;
    h ^= this.streams.hashCode();
    h *= 1000003;
    h ^= (this.streamCategories == null) ? 0 : this.streamCategories.hashCode();
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= (this.id == null) ? 0 : this.id.hashCode();
    h *= 1000003;
    h ^= (this.filter == null) ? 0 : this.filter.hashCode();
    h *= 1000003;
    h ^= this.filters.hashCode();
    h *= 1000003;
    h ^= this.page;
    h *= 1000003;
    h ^= this.perPage;
    h *= 1000003;
    h ^= this.attributes.hashCode();
    h *= 1000003;
    h ^= this.sort.hashCode();
    return h;
  }

  @Override
  public Builder toBuilder() {
    // The returned builder already counts page and perPage as set, so build() succeeds without
    // calling any setter. It holds the same collection references as this instance.
    return new Builder(this);
  }

  /**
   * Collects values one setter at a time. Single required fields are checked for null as they are
   * set, but nothing is checked across fields until autoBuild().
   */
  static final class Builder extends InvestigationsList.Builder {
    private Optional<String> name = Optional.empty();
    private Optional<DerivedTimeRange> timerange = Optional.empty();
    private Optional<BackendQuery> query = Optional.empty();
    private @Nullable Set<String> streams;
    private Set<String> streamCategories;
    private @Nullable String type;
    private String id;
    private Filter filter;
    private @Nullable List<UsedSearchFilter> filters;
    private int page;
    private int perPage;
    private @Nullable List<AttributeFilter> attributes;
    private Optional<SortConfig> sort = Optional.empty();
    /**
     * Bit 0x1 marks page as set and bit 0x2 marks perPage; 0b11 means both are set, and no other
     * bits are used.
     */
    private byte setFields;
    Builder() {
    }
    Builder(InvestigationsList source) {
      this.name = source.name();
      this.timerange = source.timerange();
      this.query = source.query();
      this.streams = source.streams();
      this.streamCategories = source.streamCategories();
      this.type = source.type();
      this.id = source.id();
      this.filter = source.filter();
      this.filters = source.filters();
      this.page = source.page();
      this.perPage = source.perPage();
      this.attributes = source.attributes();
      this.sort = source.sort();
      // Every built instance had both page and perPage, so both bits are set and the copy counts
      // as complete.
      this.setFields = 0b11;
    }
    @Override
    public Builder name(@Nullable String name) {
      // Null becomes Optional.empty(), so passing null clears a value copied in by toBuilder().
      this.name = Optional.ofNullable(name);
      return this;
    }
    @Override
    public Builder timerange(@Nullable DerivedTimeRange timerange) {
      this.timerange = Optional.ofNullable(timerange);
      return this;
    }
    @Override
    public Builder query(@Nullable BackendQuery query) {
      this.query = Optional.ofNullable(query);
      return this;
    }
    @Override
    public Builder streams(Set<String> streams) {
      // A null for a required property fails here, at the call that passed it, rather than later
      // in autoBuild().
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      this.streams = streams;
      return this;
    }
    @Override
    public Builder streamCategories(@Nullable Set<String> streamCategories) {
      this.streamCategories = streamCategories;
      return this;
    }
    @Override
    public Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public Builder id(String id) {
      this.id = id;
      return this;
    }
    /**
     * Overrides an accessor declared in InvestigationsList.Builder, so code there can read the id
     * set so far, or null, before autoBuild() runs.
     */
    @Override
    @Nullable String id() {
      return id;
    }
    @Override
    public Builder filter(@Nullable Filter filter) {
      this.filter = filter;
      return this;
    }
    @Override
    public Builder filters(List<UsedSearchFilter> filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }
    @Override
    public Builder page(int page) {
      this.page = page;
      // Recording the bit is what tells autoBuild() that a page of 0 was set on purpose; the int
      // field alone cannot show that.
      this.setFields |= 0x1;
      return this;
    }
    @Override
    public Builder perPage(int perPage) {
      this.perPage = perPage;
      // Same as page but with bit 0x2, so both calls are needed to reach 0b11.
      this.setFields |= 0x2;
      return this;
    }
    @Override
    public Builder attributes(List<AttributeFilter> attributes) {
      if (attributes == null) {
        throw new NullPointerException("Null attributes");
      }
      this.attributes = attributes;
      return this;
    }
    @Override
    public Builder sort(@Nullable SortConfig sort) {
      this.sort = Optional.ofNullable(sort);
      return this;
    }
    @Override
    InvestigationsList autoBuild() {
      // A quick combined test runs first; only on failure does the code work out which properties
      // are missing. Example: if streams, type, filters and attributes are set and only page(1)
      // was called, setFields is 0b01, so the message is "Missing required properties: perPage".
      if (this.setFields != (byte) 0b11
          || streams == null
          || type == null
          || filters == null
          || attributes == null) {
        // Each name is appended with a leading space, so the message reads with single spaces
        // after the colon.
        StringBuilder missing = new StringBuilder();
        if (streams == null) {
          missing.append(" streams");
        }
        if (type == null) {
          missing.append(" type");
        }
        if (filters == null) {
          missing.append(" filters");
        }
        // The order of the appends fixes the message order: streams, type, filters, page, perPage,
        // attributes. With streams and perPage both missing, it reads "Missing required
        // properties: streams perPage".
        if ((setFields & 0x1) == 0) {
          missing.append(" page");
        }
        if ((setFields & 0x2) == 0) {
          missing.append(" perPage");
        }
        if (attributes == null) {
          missing.append(" attributes");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Values are passed by reference, so the instance and this builder share collections.
      // Calling a setter afterwards replaces only the builder's reference and leaves the built
      // instance unchanged.
      return new AutoValue_InvestigationsList(
          this.name,
          this.timerange,
          this.query,
          this.streams,
          this.streamCategories,
          this.type,
          this.id,
          this.filter,
          this.filters,
          this.page,
          this.perPage,
          this.attributes,
          this.sort);
    }
  }

}
