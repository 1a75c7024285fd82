/*
 * Immutable implementation of ExternalDataLakeRowsList plus its builder, describing a paged row
 * listing against one table of one data-lake connection: fields, retrieval filters joined by an
 * operator, stream scope, time range, query, and a SearchAfter cursor with size and page size. The
 * private constructor checks nothing. Within this code it is called only from Builder.autoBuild,
 * which first verifies that every required property is present. toBuilder copies an instance back
 * into a builder so a modified copy can be made. Equality and hashing cover all seventeen
 * properties.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.datalake.iceberg.query.request.SearchAfter;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.zennoren.plugins.views.search.Filter;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

final class AutoValue_ExternalDataLakeRowsList extends ExternalDataLakeRowsList {

  private final String type;
  /**
   * name, timerange and query are never null when built by this builder: they start at
   * Optional.empty and their setters wrap null as empty.
   */
  private final Optional<String> name;
  /**
   * filter, streamCategories, id and searchAfter may be null. equals and hashCode handle them
   * null-safely, while every other reference is dereferenced directly, relying on the builder's
   * checks.
   */
  @Nullable
  private final Filter filter;
  /**
   * Collections are stored exactly as handed to the builder, with no copy made here, so later
   * changes to the caller's list or set show through this instance and its hash.
   */
  private final List<UsedSearchFilter> filters;
  private final Optional<DerivedTimeRange> timerange;
  private final Optional<BackendQuery> query;
  private final Set<String> streams;
  @Nullable
  private final Set<String> streamCategories;
  @Nullable
  private final String id;
  private final List<String> fields;
  private final Set<RetrievalFilter> retrievalFieldFilters;
  private final RetrievalFilter.Operator filtersOperator;
  private final String dataLakeConnectionConfigurationId;
  private final String table;
  @Nullable
  private final SearchAfter searchAfter;
  /**
   * size and pageSize are primitives, so the builder cannot detect a missing value by null. It
   * tracks them with a bitmask instead, and 0 counts as a legitimate set value.
   */
  private final int size;
  private final int pageSize;

  /**
   * No validation happens here; correctness depends on autoBuild having already rejected missing
   * required values.
   */
  private AutoValue_ExternalDataLakeRowsList(
      String type,
      Optional<String> name,
      @Nullable Filter filter,
      List<UsedSearchFilter> filters,
      Optional<DerivedTimeRange> timerange,
      Optional<BackendQuery> query,
      Set<String> streams,
      @Nullable Set<String> streamCategories,
      @Nullable String id,
      List<String> fields,
      Set<RetrievalFilter> retrievalFieldFilters,
      RetrievalFilter.Operator filtersOperator,
      String dataLakeConnectionConfigurationId,
      String table,
      @Nullable SearchAfter searchAfter,
      int size,
      int pageSize) {
    this.type = type;
    this.name = name;
    this.filter = filter;
    this.filters = filters;
    this.timerange = timerange;
    this.query = query;
    this.streams = streams;
    this.streamCategories = streamCategories;
    this.id = id;
    this.fields = fields;
    this.retrievalFieldFilters = retrievalFieldFilters;
    this.filtersOperator = filtersOperator;
    this.dataLakeConnectionConfigurationId = dataLakeConnectionConfigurationId;
    this.table = table;
    this.searchAfter = searchAfter;
    this.size = size;
    this.pageSize = pageSize;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty
  @Override
  public Optional<String> name() {
    return name;
  }

  @JsonProperty("filter")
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

  @JsonProperty
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty
  @Override
  public List<String> fields() {
    return fields;
  }

  @JsonProperty("field_filters")
  @Override
  public Set<RetrievalFilter> retrievalFieldFilters() {
    return retrievalFieldFilters;
  }

  @JsonProperty("filters_operator")
  @Override
  public RetrievalFilter.Operator filtersOperator() {
    return filtersOperator;
  }

  /**
   * ExternalDataLakeBackend reads this id to bind the query context it creates to this connection.
   */
  @JsonProperty("data_lake_id")
  @Override
  public String dataLakeConnectionConfigurationId() {
    return dataLakeConnectionConfigurationId;
  }

  @JsonProperty("table_id")
  @Override
  public String table() {
    return table;
  }

  @JsonProperty
  @Nullable
  @Override
  public SearchAfter searchAfter() {
    return searchAfter;
  }

  @JsonProperty
  @Override
  public int size() {
    return size;
  }

  @JsonProperty("page_size")
  @Override
  public int pageSize() {
    return pageSize;
  }

  @Override
  public String toString() {
    return "ExternalDataLakeRowsList{"
        + "type=" + type + ", "
        + "name=" + name + ", "
        + "filter=" + filter + ", "
        + "filters=" + filters + ", "
        + "timerange=" + timerange + ", "
        + "query=" + query + ", "
        + "streams=" + streams + ", "
        + "streamCategories=" + streamCategories + ", "
        + "id=" + id + ", "
        + "fields=" + fields + ", "
        + "retrievalFieldFilters=" + retrievalFieldFilters + ", "
        + "filtersOperator=" + filtersOperator + ", "
        + "dataLakeConnectionConfigurationId=" + dataLakeConnectionConfigurationId + ", "
        + "table=" + table + ", "
        + "searchAfter=" + searchAfter + ", "
        + "size=" + size + ", "
        + "pageSize=" + pageSize
        + "}";
  }

  /**
   * Accepts any ExternalDataLakeRowsList, not only this class, and compares through the other
   * object's accessors. The two ints are compared with ==.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ExternalDataLakeRowsList) {
      ExternalDataLakeRowsList that = (ExternalDataLakeRowsList) o;
      return this.type.equals(that.type())
          && this.name.equals(that.name())
          && (this.filter == null ? that.filter() == null : this.filter.equals(that.filter()))
          && this.filters.equals(that.filters())
          && this.timerange.equals(that.timerange())
          && this.query.equals(that.query())
          && this.streams.equals(that.streams())
          && (this.streamCategories == null ? that.streamCategories() == null : this.streamCategories.equals(that.streamCategories()))
          && (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.fields.equals(that.fields())
          && this.retrievalFieldFilters.equals(that.retrievalFieldFilters())
          && this.filtersOperator.equals(that.filtersOperator())
          && this.dataLakeConnectionConfigurationId.equals(that.dataLakeConnectionConfigurationId())
          && this.table.equals(that.table())
          && (this.searchAfter == null ? that.searchAfter() == null : this.searchAfter.equals(that.searchAfter()))
          && this.size == that.size()
          && this.pageSize == that.pageSize();
    }
    return false;
  }

  /**
   * For each property in declaration order, the hash is multiplied by 1000003 and then XORed with
   * the property's hash. A null nullable property adds 0, the ints are XORed as they are, and
   * overflow simply wraps. For example, after the first step the value is 1000003 ^
   * type.hashCode(). Since it follows equals field for field, equal instances hash alike.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= (filter == null) ? 0 : filter.hashCode();
    h$ *= 1000003;
    h$ ^= filters.hashCode();
    h$ *= 1000003;
    h$ ^= timerange.hashCode();
    h$ *= 1000003;
    h$ ^= query.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= (streamCategories == null) ? 0 : streamCategories.hashCode();
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= fields.hashCode();
    h$ *= 1000003;
    h$ ^= retrievalFieldFilters.hashCode();
    h$ *= 1000003;
    h$ ^= filtersOperator.hashCode();
    h$ *= 1000003;
    h$ ^= dataLakeConnectionConfigurationId.hashCode();
    h$ *= 1000003;
    h$ ^= table.hashCode();
    h$ *= 1000003;
    h$ ^= (searchAfter == null) ? 0 : searchAfter.hashCode();
    h$ *= 1000003;
    h$ ^= size;
    h$ *= 1000003;
    h$ ^= pageSize;
    return h$;
  }

  /**
   * The returned builder is preloaded with every value and already marks size and pageSize as set,
   * so build succeeds with no further calls and callers can change single properties.
   */
  @Override
  public ExternalDataLakeRowsList.Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * Collects properties one setter at a time. Required references stay null until set, the
   * Optionals start empty, and the set byte records which primitives were assigned. Setters for
   * required references throw NullPointerException at once on null, so the failure points at the
   * caller rather than surfacing at build time.
   */
  static final class Builder extends ExternalDataLakeRowsList.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private Optional<String> name = Optional.empty();
    private Filter filter;
    private @org.jspecify.annotations.Nullable List<UsedSearchFilter> filters;
    private Optional<DerivedTimeRange> timerange = Optional.empty();
    private Optional<BackendQuery> query = Optional.empty();
    private @org.jspecify.annotations.Nullable Set<String> streams;
    private Set<String> streamCategories;
    private String id;
    private @org.jspecify.annotations.Nullable List<String> fields;
    private @org.jspecify.annotations.Nullable Set<RetrievalFilter> retrievalFieldFilters;
    private RetrievalFilter.@org.jspecify.annotations.Nullable Operator filtersOperator;
    private @org.jspecify.annotations.Nullable String dataLakeConnectionConfigurationId;
    private @org.jspecify.annotations.Nullable String table;
    private SearchAfter searchAfter;
    private int size;
    private int pageSize;
    /**
     * Bit 1 marks size as set and bit 2 marks pageSize; autoBuild requires both, i.e. the value 3.
     */
    private byte set;

    Builder() {
    }

    /**
     * Copies every accessor value, including nulls in the nullable properties, and sets both bits
     * because the source already carries size and pageSize.
     */
    Builder(ExternalDataLakeRowsList source) {
      this.type = source.type();
      this.name = source.name();
      this.filter = source.filter();
      this.filters = source.filters();
      this.timerange = source.timerange();
      this.query = source.query();
      this.streams = source.streams();
      this.streamCategories = source.streamCategories();
      this.id = source.id();
      this.fields = source.fields();
      this.retrievalFieldFilters = source.retrievalFieldFilters();
      this.filtersOperator = source.filtersOperator();
      this.dataLakeConnectionConfigurationId = source.dataLakeConnectionConfigurationId();
      this.table = source.table();
      this.searchAfter = source.searchAfter();
      this.size = source.size();
      this.pageSize = source.pageSize();
      set = (byte) 3;
    }

    @Override
    public ExternalDataLakeRowsList.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder name(@Nullable String name) {
      // Uses Optional.ofNullable, so passing null clears a name that was copied from a source
      // instance.
      this.name = Optional.ofNullable(name);
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder filter(@Nullable Filter filter) {
      this.filter = filter;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder filters(List<UsedSearchFilter> filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder timerange(@Nullable DerivedTimeRange timerange) {
      // As with name, null becomes Optional.empty rather than being rejected.
      this.timerange = Optional.ofNullable(timerange);
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder query(@Nullable BackendQuery query) {
      this.query = Optional.ofNullable(query);
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder streams(Set<String> streams) {
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      this.streams = streams;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder streamCategories(@Nullable Set<String> streamCategories) {
      this.streamCategories = streamCategories;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }

    /**
     * Returns the id chosen so far, or null if none, without requiring the other properties to be
     * set.
     */
    @Override
    @Nullable String id() {
      return this.id;
    }

    @Override
    public ExternalDataLakeRowsList.Builder fields(List<String> fields) {
      if (fields == null) {
        throw new NullPointerException("Null fields");
      }
      this.fields = fields;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder retrievalFieldFilters(Set<RetrievalFilter> retrievalFieldFilters) {
      if (retrievalFieldFilters == null) {
        throw new NullPointerException("Null retrievalFieldFilters");
      }
      this.retrievalFieldFilters = retrievalFieldFilters;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder filtersOperator(RetrievalFilter.Operator filtersOperator) {
      if (filtersOperator == null) {
        throw new NullPointerException("Null filtersOperator");
      }
      this.filtersOperator = filtersOperator;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder dataLakeConnectionConfigurationId(String dataLakeConnectionConfigurationId) {
      if (dataLakeConnectionConfigurationId == null) {
        throw new NullPointerException("Null dataLakeConnectionConfigurationId");
      }
      this.dataLakeConnectionConfigurationId = dataLakeConnectionConfigurationId;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder table(String table) {
      if (table == null) {
        throw new NullPointerException("Null table");
      }
      this.table = table;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder searchAfter(@Nullable SearchAfter searchAfter) {
      this.searchAfter = searchAfter;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder size(int size) {
      this.size = size;
      // Setting the bit as well as the value is what lets autoBuild tell an explicit 0 from a size
      // that was never set.
      set |= (byte) 1;
      return this;
    }

    @Override
    public ExternalDataLakeRowsList.Builder pageSize(int pageSize) {
      this.pageSize = pageSize;
      set |= (byte) 2;
      return this;
    }

    /**
     * Fails with IllegalStateException that names every missing required property, not just the
     * first, in declaration order with the two primitives last. For example, a builder with all
     * references set and only size(50) called has set = 1, so the message reads "Missing required
     * properties: pageSize".
     */
    @Override
    ExternalDataLakeRowsList autoBuild() {
      if (set != 3
          || this.type == null
          || this.filters == null
          || this.streams == null
          || this.fields == null
          || this.retrievalFieldFilters == null
          || this.filtersOperator == null
          || this.dataLakeConnectionConfigurationId == null
          || this.table == null) {
        // Reached only on failure. Each check appends its name with a leading space, which
        // supplies the gap after the colon.
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.filters == null) {
          missing.append(" filters");
        }
        if (this.streams == null) {
          missing.append(" streams");
        }
        if (this.fields == null) {
          missing.append(" fields");
        }
        if (this.retrievalFieldFilters == null) {
          missing.append(" retrievalFieldFilters");
        }
        if (this.filtersOperator == null) {
          missing.append(" filtersOperator");
        }
        if (this.dataLakeConnectionConfigurationId == null) {
          missing.append(" dataLakeConnectionConfigurationId");
        }
        if (this.table == null) {
          missing.append(" table");
        }
        // Each bit is tested on its own, so a builder missing only one of size or pageSize names
        // just that one.
        if ((set & 1) == 0) {
          missing.append(" size");
        }
        if ((set & 2) == 0) {
          missing.append(" pageSize");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The nullable properties and the three Optionals pass through without checks, and all
      // values are handed over by reference.
      return new AutoValue_ExternalDataLakeRowsList(
          this.type,
          this.name,
          this.filter,
          this.filters,
          this.timerange,
          this.query,
          this.streams,
          this.streamCategories,
          this.id,
          this.fields,
          this.retrievalFieldFilters,
          this.filtersOperator,
          this.dataLakeConnectionConfigurationId,
          this.table,
          this.searchAfter,
          this.size,
          this.pageSize);
    }
  }

}
