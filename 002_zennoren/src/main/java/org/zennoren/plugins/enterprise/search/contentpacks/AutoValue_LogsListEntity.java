/*
 * Implements LogsListEntity as an immutable value with a builder. The builder collects the
 * properties, and build() checks that id, type, streams, sort and size were set before calling the
 * private constructor. The constructor rejects nulls for the required references and stores
 * everything as passed, without copying collections. Accessors carry the JSON property names, with
 * tieBreaker written as tie_breaker. equals and hashCode use all twelve properties and treat two
 * nulls in an optional property as equal, so instances behave as map keys only while the
 * collections they hold stay unchanged.
 */
package org.zennoren.plugins.enterprise.search.contentpacks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.Filter;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchtypes.Sort;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

/**
 * The constructor is private, so instances come only from Builder.build().
 */
final class AutoValue_LogsListEntity extends LogsListEntity {

  private final String id;

  private final String type;

  private final List<Object> after;

  private final BackendQuery query;

  private final Set<String> streams;

  private final Filter filter;

  private final Set<String> fields;

  private final String name;

  private final DerivedTimeRange timerange;

  private final Sort.Order sort;

  /**
   * A primitive int can never be null here, so the builder tracks whether size was set through a
   * boxed Integer instead.
   */
  private final int size;

  private final String tieBreaker;

  /**
   * Each required reference throws NullPointerException naming the property, while the seven
   * optional ones are stored unchecked. build() has already checked the required ones, so these
   * checks are a second guard.
   */
  private AutoValue_LogsListEntity(
      String id,
      String type,
      @Nullable List<Object> after,
      @Nullable BackendQuery query,
      Set<String> streams,
      @Nullable Filter filter,
      @Nullable Set<String> fields,
      @Nullable String name,
      @Nullable DerivedTimeRange timerange,
      Sort.Order sort,
      int size,
      @Nullable String tieBreaker) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    this.after = after;
    this.query = query;
    if (streams == null) {
      throw new NullPointerException("Null streams");
    }
    this.streams = streams;
    this.filter = filter;
    this.fields = fields;
    this.name = name;
    this.timerange = timerange;
    if (sort == null) {
      throw new NullPointerException("Null sort");
    }
    this.sort = sort;
    this.size = size;
    this.tieBreaker = tieBreaker;
  }

  @JsonProperty("id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("after")
  @Nullable
  @Override
  public List<Object> after() {
    // Returns the stored list itself, not a copy, so changing it would also change this entity's
    // equals and hashCode.
    return after;
  }

  @JsonProperty("query")
  @Nullable
  @Override
  public BackendQuery query() {
    return query;
  }

  @JsonProperty("streams")
  @Override
  public Set<String> streams() {
    return streams;
  }

  @JsonProperty("filter")
  @Nullable
  @Override
  public Filter filter() {
    return filter;
  }

  @JsonProperty("fields")
  @Nullable
  @Override
  public Set<String> fields() {
    return fields;
  }

  @JsonProperty("name")
  @Nullable
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("timerange")
  @Nullable
  @Override
  public DerivedTimeRange timerange() {
    return timerange;
  }

  @JsonProperty("sort")
  @Override
  public Sort.Order sort() {
    return sort;
  }

  @JsonProperty("size")
  @Override
  public int size() {
    return size;
  }

  @JsonProperty("tie_breaker")
  @Nullable
  @Override
  public String tieBreaker() {
    return tieBreaker;
  }

  @Override
  public String toString() {
    // Lists every property in declaration order, with nulls printed as "null" and collections
    // through their own toString.
    return "LogsListEntity{"
        + "id=" + id + ", "
        + "type=" + type + ", "
        + "after=" + after + ", "
        + "query=" + query + ", "
        + "streams=" + streams + ", "
        + "filter=" + filter + ", "
        + "fields=" + fields + ", "
        + "name=" + name + ", "
        + "timerange=" + timerange + ", "
        + "sort=" + sort + ", "
        + "size=" + size + ", "
        + "tieBreaker=" + tieBreaker
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LogsListEntity, not only this class, and reads the other side through its
    // accessors so that other implementations compare by value too.
    if (o instanceof LogsListEntity) {
      LogsListEntity that = (LogsListEntity) o;
      // Required properties are compared directly because the constructor guarantees they are
      // non-null. Optional ones treat null as equal only to null, and size is compared with ==.
      return this.id.equals(that.id())
          && this.type.equals(that.type())
          && (this.after == null ? that.after() == null : this.after.equals(that.after()))
          && (this.query == null ? that.query() == null : this.query.equals(that.query()))
          && this.streams.equals(that.streams())
          && (this.filter == null ? that.filter() == null : this.filter.equals(that.filter()))
          && (this.fields == null ? that.fields() == null : this.fields.equals(that.fields()))
          && (this.name == null ? that.name() == null : this.name.equals(that.name()))
          && (this.timerange == null ? that.timerange() == null : this.timerange.equals(that.timerange()))
          && this.sort.equals(that.sort())
          && this.size == that.size()
          && (this.tieBreaker == null ? that.tieBreaker() == null : this.tieBreaker.equals(that.tieBreaker()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in the properties in declaration order by multiplying by 1000003 and XOR-ing each
    // hash, with null counting as 0. After two steps h is (1000003 ^ id.hashCode()) * 1000003 ^
    // type.hashCode(), and int overflow just wraps. Equal instances therefore always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= (after == null) ? 0 : after.hashCode();
    h$ *= 1000003;
    h$ ^= (query == null) ? 0 : query.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= (filter == null) ? 0 : filter.hashCode();
    h$ *= 1000003;
    h$ ^= (fields == null) ? 0 : fields.hashCode();
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    h$ ^= (timerange == null) ? 0 : timerange.hashCode();
    h$ *= 1000003;
    h$ ^= sort.hashCode();
    h$ *= 1000003;
    // size enters as its own int value, with no hash call.
    h$ ^= size;
    h$ *= 1000003;
    h$ ^= (tieBreaker == null) ? 0 : tieBreaker.hashCode();
    return h$;
  }

  /**
   * Mutable and reusable: each setter returns this for chaining, and the setters of required
   * references reject null at once.
   */
  static final class Builder extends LogsListEntity.Builder {
    private String id;
    private String type;
    private List<Object> after;
    private BackendQuery query;
    private Set<String> streams;
    private Filter filter;
    private Set<String> fields;
    private String name;
    private DerivedTimeRange timerange;
    private Sort.Order sort;
    /**
     * Boxed so that null means size() was never called; a size of 0 still counts as set.
     */
    private Integer size;
    private String tieBreaker;
    Builder() {
    }
    @Override
    public LogsListEntity.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public LogsListEntity.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public LogsListEntity.Builder after(@Nullable List<Object> after) {
      this.after = after;
      return this;
    }
    @Override
    public LogsListEntity.Builder query(@Nullable BackendQuery query) {
      this.query = query;
      return this;
    }
    @Override
    public LogsListEntity.Builder streams(Set<String> streams) {
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      this.streams = streams;
      return this;
    }
    @Override
    public LogsListEntity.Builder filter(@Nullable Filter filter) {
      this.filter = filter;
      return this;
    }
    @Override
    public LogsListEntity.Builder fields(@Nullable Set<String> fields) {
      this.fields = fields;
      return this;
    }
    @Override
    public LogsListEntity.Builder name(@Nullable String name) {
      this.name = name;
      return this;
    }
    @Override
    public LogsListEntity.Builder timerange(@Nullable DerivedTimeRange timerange) {
      this.timerange = timerange;
      return this;
    }
    @Override
    public LogsListEntity.Builder sort(Sort.Order sort) {
      if (sort == null) {
        throw new NullPointerException("Null sort");
      }
      this.sort = sort;
      return this;
    }
    @Override
    public LogsListEntity.Builder size(int size) {
      this.size = size;
      return this;
    }
    @Override
    public LogsListEntity.Builder tieBreaker(@Nullable String tieBreaker) {
      this.tieBreaker = tieBreaker;
      return this;
    }
    @Override
    public LogsListEntity build() {
      // Collects the name of every missing required property before failing, so one exception
      // lists them all. For example, with type and size unset the message is "Missing required
      // properties: type size".
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.type == null) {
        missing += " type";
      }
      if (this.streams == null) {
        missing += " streams";
      }
      if (this.sort == null) {
        missing += " sort";
      }
      if (this.size == null) {
        missing += " size";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed size is unboxed here, and the check above guarantees that it is not null.
      return new AutoValue_LogsListEntity(
          this.id,
          this.type,
          this.after,
          this.query,
          this.streams,
          this.filter,
          this.fields,
          this.name,
          this.timerange,
          this.sort,
          this.size,
          this.tieBreaker);
    }
  }
}
