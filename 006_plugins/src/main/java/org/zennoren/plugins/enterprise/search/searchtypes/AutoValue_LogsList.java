/*
 * Immutable implementation of LogsList that holds its twelve properties, together with the Builder
 * that creates it. The Builder starts every Optional property as Optional.empty() and wraps
 * nullable setter arguments with Optional.ofNullable. In autoBuild it checks the four required
 * properties before it calls the private constructor. toBuilder copies an existing instance back
 * into a Builder, so callers can change one property and build a new instance. equals and hashCode
 * both cover all twelve properties, and they use null-aware checks for the three nullable ones:
 * id, filter and after.
 */
package org.zennoren.plugins.enterprise.search.searchtypes;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.Filter;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchtypes.Sort;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

final class AutoValue_LogsList extends LogsList {

  private final Optional<DerivedTimeRange> timerange;

  private final Optional<BackendQuery> query;

  private final Set<String> streams;

  private final String type;

  private final String id;

  private final Optional<String> name;

  private final Filter filter;

  private final int size;

  private final List<Object> after;

  private final Sort.Order sort;

  private final Optional<Set<String>> fields;

  private final Optional<String> tieBreaker;

  /**
   * Stores the arguments as given, without any checks; the guarantee that streams, type, size and
   * sort are set comes from Builder.autoBuild, which is the only caller.
   */
  private AutoValue_LogsList(
      Optional<DerivedTimeRange> timerange,
      Optional<BackendQuery> query,
      Set<String> streams,
      String type,
      @Nullable String id,
      Optional<String> name,
      @Nullable Filter filter,
      int size,
      @Nullable List<Object> after,
      Sort.Order sort,
      Optional<Set<String>> fields,
      Optional<String> tieBreaker) {
    this.timerange = timerange;
    this.query = query;
    this.streams = streams;
    this.type = type;
    this.id = id;
    this.name = name;
    this.filter = filter;
    this.size = size;
    this.after = after;
    this.sort = sort;
    this.fields = fields;
    this.tieBreaker = tieBreaker;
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

  @JsonProperty
  @Override
  public Optional<String> name() {
    return name;
  }

  @Nullable
  @Override
  public Filter filter() {
    return filter;
  }

  @JsonProperty
  @Override
  public int size() {
    return size;
  }

  @JsonProperty
  @Nullable
  @Override
  public List<Object> after() {
    return after;
  }

  @JsonProperty
  @Override
  public Sort.Order sort() {
    return sort;
  }

  @JsonProperty
  @Override
  public Optional<Set<String>> fields() {
    return fields;
  }

  /**
   * Serialized under the snake_case name "tie_breaker", the same name the builder setter reads, so
   * a written LogsList can be read back by the builder.
   */
  @JsonProperty("tie_breaker")
  @Override
  public Optional<String> tieBreaker() {
    return tieBreaker;
  }

  @Override
  public String toString() {
    return "LogsList{"
        + "timerange=" + timerange + ", "
        + "query=" + query + ", "
        + "streams=" + streams + ", "
        + "type=" + type + ", "
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "filter=" + filter + ", "
        + "size=" + size + ", "
        + "after=" + after + ", "
        + "sort=" + sort + ", "
        + "fields=" + fields + ", "
        + "tieBreaker=" + tieBreaker
        + "}";
  }

  /**
   * Accepts any LogsList, not only this class, and reads the other side through its accessors; id,
   * filter and after are compared null-aware, while every other property is assumed non-null and
   * would throw NullPointerException if it were null on this side.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LogsList) {
      LogsList that = (LogsList) o;
      return this.timerange.equals(that.timerange())
          && this.query.equals(that.query())
          && this.streams.equals(that.streams())
          && this.type.equals(that.type())
          && (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.name.equals(that.name())
          && (this.filter == null ? that.filter() == null : this.filter.equals(that.filter()))
          && this.size == that.size()
          && (this.after == null ? that.after() == null : this.after.equals(that.after()))
          && this.sort.equals(that.sort())
          && this.fields.equals(that.fields())
          && this.tieBreaker.equals(that.tieBreaker());
    }
    return false;
  }

  /**
   * For each property in turn, multiplies the running value by 1000003 and then XORs in that
   * property's hash, using 0 for a null id, filter or after and the raw int for size; for example
   * the first step gives 1 * 1000003 ^ timerange.hashCode(). It uses the same twelve properties as
   * equals, so equal objects hash alike.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= timerange.hashCode();
    h$ *= 1000003;
    h$ ^= query.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= (filter == null) ? 0 : filter.hashCode();
    h$ *= 1000003;
    h$ ^= size;
    h$ *= 1000003;
    h$ ^= (after == null) ? 0 : after.hashCode();
    h$ *= 1000003;
    h$ ^= sort.hashCode();
    h$ *= 1000003;
    h$ ^= fields.hashCode();
    h$ *= 1000003;
    h$ ^= tieBreaker.hashCode();
    return h$;
  }

  @Override
  public LogsList.Builder toBuilder() {
    return new AutoValue_LogsList.Builder(this);
  }

  /**
   * size is held as an Integer rather than an int, so that null can mean "never set"; a primitive
   * would default to 0 and autoBuild could not tell it was missing.
   */
  static final class Builder extends LogsList.Builder {
    private Optional<DerivedTimeRange> timerange = Optional.empty();
    private Optional<BackendQuery> query = Optional.empty();
    private Set<String> streams;
    private String type;
    private String id;
    private Optional<String> name = Optional.empty();
    private Filter filter;
    private Integer size;
    private List<Object> after;
    private Sort.Order sort;
    private Optional<Set<String>> fields = Optional.empty();
    private Optional<String> tieBreaker = Optional.empty();
    Builder() {
    }
    /**
     * Copies all twelve properties; size is autoboxed from the source's int, so a builder made by
     * toBuilder never counts size as missing.
     */
    private Builder(LogsList source) {
      this.timerange = source.timerange();
      this.query = source.query();
      this.streams = source.streams();
      this.type = source.type();
      this.id = source.id();
      this.name = source.name();
      this.filter = source.filter();
      this.size = source.size();
      this.after = source.after();
      this.sort = source.sort();
      this.fields = source.fields();
      this.tieBreaker = source.tieBreaker();
    }
    /**
     * A null argument becomes Optional.empty() rather than a null field, so timerange() on the
     * built object returns an Optional and never null.
     */
    @Override
    public LogsList.Builder timerange(@Nullable DerivedTimeRange timerange) {
      this.timerange = Optional.ofNullable(timerange);
      return this;
    }
    @Override
    public LogsList.Builder query(@Nullable BackendQuery query) {
      this.query = Optional.ofNullable(query);
      return this;
    }
    @Override
    public LogsList.Builder streams(Set<String> streams) {
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      this.streams = streams;
      return this;
    }
    @Override
    public LogsList.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public LogsList.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    /**
     * Lets LogsList.Builder.build see whether an id was supplied before it calls autoBuild, so
     * that it can generate one only when none was given.
     */
    @Override
    @Nullable String id() {
      return id;
    }
    @Override
    public LogsList.Builder name(@Nullable String name) {
      this.name = Optional.ofNullable(name);
      return this;
    }
    @Override
    public LogsList.Builder filter(@Nullable Filter filter) {
      this.filter = filter;
      return this;
    }
    @Override
    public LogsList.Builder size(int size) {
      this.size = size;
      return this;
    }
    /**
     * Has no null check: after may stay null, and the built object keeps null, which equals and
     * hashCode both handle.
     */
    @Override
    public LogsList.Builder after(List<Object> after) {
      this.after = after;
      return this;
    }
    @Override
    public LogsList.Builder sort(Sort.Order sort) {
      if (sort == null) {
        throw new NullPointerException("Null sort");
      }
      this.sort = sort;
      return this;
    }
    /**
     * Unlike the nullable setters, this uses Optional.of, so passing null throws
     * NullPointerException here instead of leaving fields empty.
     */
    @Override
    public LogsList.Builder fields(Set<String> fields) {
      this.fields = Optional.of(fields);
      return this;
    }
    @Override
    public LogsList.Builder tieBreaker(@Nullable String tieBreaker) {
      this.tieBreaker = Optional.ofNullable(tieBreaker);
      return this;
    }
    /**
     * Collects the names of all missing required properties before throwing, so one exception
     * reports them all; if streams and sort were never set, missing becomes " streams sort" and
     * the message reads "Missing required properties: streams sort".
     */
    @Override
    LogsList autoBuild() {
      String missing = "";
      if (this.streams == null) {
        missing += " streams";
      }
      if (this.type == null) {
        missing += " type";
      }
      if (this.size == null) {
        missing += " size";
      }
      if (this.sort == null) {
        missing += " sort";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LogsList(
          this.timerange,
          this.query,
          this.streams,
          this.type,
          this.id,
          this.name,
          this.filter,
          this.size,
          this.after,
          this.sort,
          this.fields,
          this.tieBreaker);
    }
  }

}
