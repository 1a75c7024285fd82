/*
 * Immutable description of how to format one object type for the audit log: an object name, a map
 * of actions, per-attribute JSON paths (several allowed per attribute), per-attribute resolver
 * functions and per-attribute templates, compared by value. The nested Builder hands out Guava
 * collection builders that are created on first request. Callers keep adding entries to them and
 * then call build(). build() turns each builder into an immutable collection, uses an empty
 * collection for any that was never requested, and insists that object was set.
 */
package org.zennoren.plugins.auditlog.formatter;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import java.util.function.BiFunction;

import org.jspecify.annotations.Nullable;

final class AutoValue_FormatDescriptor extends FormatDescriptor {

  private final String object;

  private final ImmutableMap<String, String> actions;

  private final ImmutableListMultimap<String, String> attributeJsonPaths;

  /**
   * Resolver values are compared with their own equals, and lambdas do not override it, so two
   * descriptors built from separate lambda instances are unequal even when the functions behave
   * alike.
   */
  private final ImmutableMap<String, BiFunction<String, JsonNode, String>> attributeResolvers;

  private final ImmutableMap<String, String> attributeTemplates;

  /**
   * Performs no null checks; it is reached only from build(), which has already replaced every
   * absent collection with an empty one and rejected a missing object.
   */
  private AutoValue_FormatDescriptor(
      String object,
      ImmutableMap<String, String> actions,
      ImmutableListMultimap<String, String> attributeJsonPaths,
      ImmutableMap<String, BiFunction<String, JsonNode, String>> attributeResolvers,
      ImmutableMap<String, String> attributeTemplates) {
    this.object = object;
    this.actions = actions;
    this.attributeJsonPaths = attributeJsonPaths;
    this.attributeResolvers = attributeResolvers;
    this.attributeTemplates = attributeTemplates;
  }

  @Override
  public String object() {
    return object;
  }

  @Override
  public ImmutableMap<String, String> actions() {
    return actions;
  }

  @Override
  public ImmutableListMultimap<String, String> attributeJsonPaths() {
    return attributeJsonPaths;
  }

  @Override
  public ImmutableMap<String, BiFunction<String, JsonNode, String>> attributeResolvers() {
    return attributeResolvers;
  }

  @Override
  public ImmutableMap<String, String> attributeTemplates() {
    return attributeTemplates;
  }

  @Override
  public String toString() {
    return "FormatDescriptor{"
        + "object=" + object + ", "
        + "actions=" + actions + ", "
        + "attributeJsonPaths=" + attributeJsonPaths + ", "
        + "attributeResolvers=" + attributeResolvers + ", "
        + "attributeTemplates=" + attributeTemplates
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any FormatDescriptor can be equal, not only this class, because the other side is read
    // through its accessors rather than its fields.
    if (o instanceof FormatDescriptor) {
      FormatDescriptor that = (FormatDescriptor) o;
      return this.object.equals(that.object())
          && this.actions.equals(that.actions())
          && this.attributeJsonPaths.equals(that.attributeJsonPaths())
          && this.attributeResolvers.equals(that.attributeResolvers())
          && this.attributeTemplates.equals(that.attributeTemplates());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the fields in a fixed order, multiplying by 1000003 and XOR-ing in each field's hash,
    // with int overflow simply wrapping; it uses the same five fields as equals, so equal
    // descriptors hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= object.hashCode();
    h$ *= 1000003;
    h$ ^= actions.hashCode();
    h$ *= 1000003;
    h$ ^= attributeJsonPaths.hashCode();
    h$ *= 1000003;
    h$ ^= attributeResolvers.hashCode();
    h$ *= 1000003;
    h$ ^= attributeTemplates.hashCode();
    return h$;
  }

  static final class Builder extends FormatDescriptor.Builder {
    private @Nullable String object;
    /**
     * Each collection keeps two slots: the builder callers add to, and the finished value that
     * build() stores; the builder wins whenever one was requested.
     */
    private ImmutableMap.@Nullable Builder<String, String> actionsBuilder$;
    private @Nullable ImmutableMap<String, String> actions;
    private ImmutableListMultimap.@Nullable Builder<String, String> attributeJsonPathsBuilder$;
    private @Nullable ImmutableListMultimap<String, String> attributeJsonPaths;
    private ImmutableMap.@Nullable Builder<String, BiFunction<String, JsonNode, String>> attributeResolversBuilder$;
    private @Nullable ImmutableMap<String, BiFunction<String, JsonNode, String>> attributeResolvers;
    private ImmutableMap.@Nullable Builder<String, String> attributeTemplatesBuilder$;
    private @Nullable ImmutableMap<String, String> attributeTemplates;
    Builder() {
    }
    @Override
    public FormatDescriptor.Builder object(String object) {
      // A null object is rejected when it is set, so the error points at the caller instead of
      // surfacing later in build().
      if (object == null) {
        throw new NullPointerException("Null object");
      }
      this.object = object;
      return this;
    }
    @Override
    ImmutableMap.Builder<String, String> actionsBuilder() {
      // Created only once, so repeated calls return the same builder and entries added across
      // calls accumulate.
      if (actionsBuilder$ == null) {
        actionsBuilder$ = ImmutableMap.builder();
      }
      return actionsBuilder$;
    }
    @Override
    ImmutableListMultimap.Builder<String, String> attributeJsonPathsBuilder() {
      if (attributeJsonPathsBuilder$ == null) {
        attributeJsonPathsBuilder$ = ImmutableListMultimap.builder();
      }
      return attributeJsonPathsBuilder$;
    }
    @Override
    ImmutableMap.Builder<String, BiFunction<String, JsonNode, String>> attributeResolversBuilder() {
      if (attributeResolversBuilder$ == null) {
        attributeResolversBuilder$ = ImmutableMap.builder();
      }
      return attributeResolversBuilder$;
    }
    @Override
    ImmutableMap.Builder<String, String> attributeTemplatesBuilder() {
      if (attributeTemplatesBuilder$ == null) {
        attributeTemplatesBuilder$ = ImmutableMap.builder();
      }
      return attributeTemplatesBuilder$;
    }
    @Override
    public FormatDescriptor build() {
      if (actionsBuilder$ != null) {
        // buildOrThrow fails with IllegalArgumentException if the same action key was added twice.
        actions = actionsBuilder$.buildOrThrow();
      } else if (actions == null) {
        actions = ImmutableMap.of();
      }
      if (attributeJsonPathsBuilder$ != null) {
        // A list multimap keeps duplicate keys, so one attribute may map to several JSON paths,
        // held in insertion order.
        attributeJsonPaths = attributeJsonPathsBuilder$.build();
      } else if (attributeJsonPaths == null) {
        attributeJsonPaths = ImmutableListMultimap.of();
      }
      if (attributeResolversBuilder$ != null) {
        attributeResolvers = attributeResolversBuilder$.buildOrThrow();
      } else if (attributeResolvers == null) {
        attributeResolvers = ImmutableMap.of();
      }
      if (attributeTemplatesBuilder$ != null) {
        attributeTemplates = attributeTemplatesBuilder$.buildOrThrow();
      } else if (attributeTemplates == null) {
        attributeTemplates = ImmutableMap.of();
      }
      // Checked after the collections are built, so a duplicate-key error is raised before a
      // missing-object error.
      if (object == null) {
        String missing = " object";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FormatDescriptor(
          object,
          actions,
          attributeJsonPaths,
          attributeResolvers,
          attributeTemplates);
    }
  }
}
