/*
 * Holds the config of a search action: a type, a useSavedSearch reference, an optional saved
 * search, a parameter map, an optional query, and optional sets of streams and stream categories.
 * type, useSavedSearch and parameters are required and checked in build. The four optional fields
 * have setters that turn null into an empty Optional instead of refusing it. toBuilder seeds a new
 * builder from an existing instance, and equals and hashCode cover all seven fields.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Optional;
import java.util.Set;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.jspecify.annotations.Nullable;

final class AutoValue_PerformSearchConfigEntity extends PerformSearchConfigEntity {

  private final String type;

  /**
   * Required, and held as a ValueReference rather than a boolean; nothing here ties its value to
   * whether savedSearch is present, so both may be set or both absent.
   */
  private final ValueReference useSavedSearch;

  private final Optional<ValueReference> savedSearch;

  private final ImmutableMap<String, String> parameters;

  private final Optional<ValueReference> query;

  /**
   * Stream and category values are held as plain strings rather than ValueReference; an empty
   * Optional means unset, which equals treats differently from a present but empty set.
   */
  private final Optional<Set<String>> streams;

  private final Optional<Set<String>> streamCategories;

  private AutoValue_PerformSearchConfigEntity(
      String type,
      ValueReference useSavedSearch,
      Optional<ValueReference> savedSearch,
      ImmutableMap<String, String> parameters,
      Optional<ValueReference> query,
      Optional<Set<String>> streams,
      Optional<Set<String>> streamCategories) {
    this.type = type;
    this.useSavedSearch = useSavedSearch;
    this.savedSearch = savedSearch;
    this.parameters = parameters;
    this.query = query;
    this.streams = streams;
    this.streamCategories = streamCategories;
  }

  @JsonProperty(value = "type")
  @Override public String type() {
    return type;
  }

  @JsonProperty(value = "use_saved_search")
  @Override public ValueReference useSavedSearch() {
    return useSavedSearch;
  }

  @JsonProperty(value = "saved_search")
  @Override public Optional<ValueReference> savedSearch() {
    return savedSearch;
  }

  @JsonProperty(value = "parameters")
  @Override public ImmutableMap<String, String> parameters() {
    // Because the map is an ImmutableMap, the parameters cannot change after build.
    return parameters;
  }

  @JsonProperty(value = "query")
  @Override public Optional<ValueReference> query() {
    return query;
  }

  @JsonProperty(value = "streams")
  @Override public Optional<Set<String>> streams() {
    return streams;
  }

  @JsonProperty(value = "stream_categories")
  @Override public Optional<Set<String>> streamCategories() {
    return streamCategories;
  }

  @Override
  public String toString() {
    return "PerformSearchConfigEntity{"
        + "type=" + type + ", "
        + "useSavedSearch=" + useSavedSearch + ", "
        + "savedSearch=" + savedSearch + ", "
        + "parameters=" + parameters + ", "
        + "query=" + query + ", "
        + "streams=" + streams + ", "
        + "streamCategories=" + streamCategories
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PerformSearchConfigEntity) {
      PerformSearchConfigEntity that = (PerformSearchConfigEntity) o;
      // Every field takes part; Optional fields compare by presence and then by content, and the
      // sets compare by their elements regardless of order.
      return this.type.equals(that.type())
          && this.useSavedSearch.equals(that.useSavedSearch())
          && this.savedSearch.equals(that.savedSearch())
          && this.parameters.equals(that.parameters())
          && this.query.equals(that.query())
          && this.streams.equals(that.streams())
          && this.streamCategories.equals(that.streamCategories());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Seven rounds of multiply by 1000003 and XOR in field order, with int overflow wrapping; each
    // empty Optional adds 0 at its step.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= useSavedSearch.hashCode();
    h$ *= 1000003;
    h$ ^= savedSearch.hashCode();
    h$ *= 1000003;
    h$ ^= parameters.hashCode();
    h$ *= 1000003;
    h$ ^= query.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= streamCategories.hashCode();
    return h$;
  }

  @Override
  public PerformSearchConfigEntity.Builder toBuilder() {
    return new AutoValue_PerformSearchConfigEntity.Builder(this);
  }

  static final class Builder extends PerformSearchConfigEntity.Builder {
    private @Nullable String type;
    private @Nullable ValueReference useSavedSearch;
    /**
     * The optional fields start empty, so a builder that never sets them produces an instance with
     * all four absent.
     */
    private Optional<ValueReference> savedSearch = Optional.empty();
    private @Nullable ImmutableMap<String, String> parameters;
    private Optional<ValueReference> query = Optional.empty();
    private Optional<Set<String>> streams = Optional.empty();
    private Optional<Set<String>> streamCategories = Optional.empty();
    Builder() {
    }
    Builder(PerformSearchConfigEntity source) {
      this.type = source.type();
      this.useSavedSearch = source.useSavedSearch();
      this.savedSearch = source.savedSearch();
      this.parameters = source.parameters();
      this.query = source.query();
      this.streams = source.streams();
      this.streamCategories = source.streamCategories();
    }
    @Override
    public PerformSearchConfigEntity.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public PerformSearchConfigEntity.Builder useSavedSearch(ValueReference useSavedSearch) {
      if (useSavedSearch == null) {
        throw new NullPointerException("Null useSavedSearch");
      }
      this.useSavedSearch = useSavedSearch;
      return this;
    }
    @Override
    public PerformSearchConfigEntity.Builder savedSearch(@jakarta.annotation.Nullable ValueReference savedSearch) {
      // A null saved search is stored as empty rather than refused, which clears any value copied
      // in by toBuilder; query, streams and streamCategories follow the same rule.
      this.savedSearch = Optional.ofNullable(savedSearch);
      return this;
    }
    @Override
    public PerformSearchConfigEntity.Builder parameters(ImmutableMap<String, String> parameters) {
      if (parameters == null) {
        throw new NullPointerException("Null parameters");
      }
      this.parameters = parameters;
      return this;
    }
    @Override
    public PerformSearchConfigEntity.Builder query(@jakarta.annotation.Nullable ValueReference query) {
      this.query = Optional.ofNullable(query);
      return this;
    }
    @Override
    public PerformSearchConfigEntity.Builder streams(@jakarta.annotation.Nullable Set<String> streams) {
      this.streams = Optional.ofNullable(streams);
      return this;
    }
    @Override
    public PerformSearchConfigEntity.Builder streamCategories(@jakarta.annotation.Nullable Set<String> streamCategories) {
      this.streamCategories = Optional.ofNullable(streamCategories);
      return this;
    }
    @Override
    public PerformSearchConfigEntity build() {
      // Only the three non-Optional fields are checked; with type set but useSavedSearch and
      // parameters not, the message is "Missing required properties: useSavedSearch parameters".
      if (this.type == null
          || this.useSavedSearch == null
          || this.parameters == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.useSavedSearch == null) {
          missing.append(" useSavedSearch");
        }
        if (this.parameters == null) {
          missing.append(" parameters");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_PerformSearchConfigEntity(
          this.type,
          this.useSavedSearch,
          this.savedSearch,
          this.parameters,
          this.query,
          this.streams,
          this.streamCategories);
    }
  }

}
