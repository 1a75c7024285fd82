/*
 * Holds the config of an action that opens a dashboard: a type, a reference to the dashboard id
 * and a string-to-string parameter map, serialized as "type", "dashboard_id" and "parameters". All
 * three fields are required. The setters reject null, and build throws an exception that lists
 * each field still unset. toBuilder seeds a builder from an existing instance so single fields can
 * be changed.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.jspecify.annotations.Nullable;

final class AutoValue_GoToDashboardConfigEntity extends GoToDashboardConfigEntity {

  private final String type;

  private final ValueReference dashboardId;

  /**
   * Guava's ImmutableMap cannot be modified, so returning it from the accessor lets no caller
   * change the entity's parameters; an empty map is accepted, and only null is refused.
   */
  private final ImmutableMap<String, String> parameters;

  private AutoValue_GoToDashboardConfigEntity(
      String type,
      ValueReference dashboardId,
      ImmutableMap<String, String> parameters) {
    this.type = type;
    this.dashboardId = dashboardId;
    this.parameters = parameters;
  }

  @JsonProperty(value = "type")
  @Override public String type() {
    return type;
  }

  @JsonProperty(value = "dashboard_id")
  @Override public ValueReference dashboardId() {
    return dashboardId;
  }

  @JsonProperty(value = "parameters")
  @Override public ImmutableMap<String, String> parameters() {
    return parameters;
  }

  @Override
  public String toString() {
    return "GoToDashboardConfigEntity{"
        + "type=" + type + ", "
        + "dashboardId=" + dashboardId + ", "
        + "parameters=" + parameters
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GoToDashboardConfigEntity) {
      GoToDashboardConfigEntity that = (GoToDashboardConfigEntity) o;
      // The maps are compared by their entries, so insertion order has no effect on equality.
      return this.type.equals(that.type())
          && this.dashboardId.equals(that.dashboardId())
          && this.parameters.equals(that.parameters());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the three field hashes in order, each by a multiply by 1000003 followed by an XOR,
    // with int overflow wrapping.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= dashboardId.hashCode();
    h$ *= 1000003;
    h$ ^= parameters.hashCode();
    return h$;
  }

  @Override
  public GoToDashboardConfigEntity.Builder toBuilder() {
    return new AutoValue_GoToDashboardConfigEntity.Builder(this);
  }

  static final class Builder extends GoToDashboardConfigEntity.Builder {
    private @Nullable String type;
    private @Nullable ValueReference dashboardId;
    private @Nullable ImmutableMap<String, String> parameters;
    Builder() {
    }
    /**
     * Used by toBuilder; it copies the source's references, so the new builder starts with all
     * three required fields already set.
     */
    Builder(GoToDashboardConfigEntity source) {
      this.type = source.type();
      this.dashboardId = source.dashboardId();
      this.parameters = source.parameters();
    }
    @Override
    public GoToDashboardConfigEntity.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public GoToDashboardConfigEntity.Builder dashboardId(ValueReference dashboardId) {
      if (dashboardId == null) {
        throw new NullPointerException("Null dashboardId");
      }
      this.dashboardId = dashboardId;
      return this;
    }
    @Override
    public GoToDashboardConfigEntity.Builder parameters(ImmutableMap<String, String> parameters) {
      if (parameters == null) {
        throw new NullPointerException("Null parameters");
      }
      this.parameters = parameters;
      return this;
    }
    @Override
    public GoToDashboardConfigEntity build() {
      if (this.type == null
          || this.dashboardId == null
          || this.parameters == null) {
        // Collects each missing name in field order, so setting only type gives "Missing required
        // properties: dashboardId parameters".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.dashboardId == null) {
          missing.append(" dashboardId");
        }
        if (this.parameters == null) {
          missing.append(" parameters");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GoToDashboardConfigEntity(
          this.type,
          this.dashboardId,
          this.parameters);
    }
  }

}
