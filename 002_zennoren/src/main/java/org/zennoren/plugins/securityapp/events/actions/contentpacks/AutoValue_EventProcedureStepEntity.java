/*
 * Holds one procedure step for a content pack: an optional scope, title, description and action,
 * with value equality and a builder. Unlike the procedure entity, build checks nothing, so an
 * empty builder yields a step with a null scope and three empty Optionals. toBuilder seeds a new
 * builder from an existing step so single fields can be changed.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

final class AutoValue_EventProcedureStepEntity extends EventProcedureStepEntity {

  private final @Nullable ValueReference scope;

  private final Optional<ValueReference> title;

  private final Optional<ValueReference> description;

  /**
   * Empty when no action was given; the nested ActionEntity carries the config that is later
   * converted into a runtime action.
   */
  private final Optional<ActionEntity> action;

  private AutoValue_EventProcedureStepEntity(
      @Nullable ValueReference scope,
      Optional<ValueReference> title,
      Optional<ValueReference> description,
      Optional<ActionEntity> action) {
    this.scope = scope;
    this.title = title;
    this.description = description;
    this.action = action;
  }

  @JsonProperty(value = "_scope")
  @Override public @Nullable ValueReference scope() {
    return scope;
  }

  @JsonProperty(value = "title")
  @Override public Optional<ValueReference> title() {
    return title;
  }

  @JsonProperty(value = "description")
  @Override public Optional<ValueReference> description() {
    return description;
  }

  @JsonProperty(value = "action")
  @Override public Optional<ActionEntity> action() {
    return action;
  }

  @Override
  public String toString() {
    return "EventProcedureStepEntity{"
        + "scope=" + scope + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "action=" + action
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EventProcedureStepEntity) {
      EventProcedureStepEntity that = (EventProcedureStepEntity) o;
      // Scope is compared null-safely, and the three Optionals compare by presence and then by
      // content, so two steps without actions are equal when their other fields match.
      return ((this.scope == null) ? (that.scope() == null) : this.scope.equals(that.scope()))
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.action.equals(that.action());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same fold as the other entities: multiply by 1000003, then XOR in each field's hash
    // in field order; an empty Optional contributes a hash of 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (scope == null) ? 0 : scope.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= action.hashCode();
    return h$;
  }

  @Override
  public EventProcedureStepEntity.Builder toBuilder() {
    return new AutoValue_EventProcedureStepEntity.Builder(this);
  }

  static final class Builder extends EventProcedureStepEntity.Builder {
    private ValueReference scope;
    private Optional<ValueReference> title = Optional.empty();
    private Optional<ValueReference> description = Optional.empty();
    private Optional<ActionEntity> action = Optional.empty();
    Builder() {
    }
    Builder(EventProcedureStepEntity source) {
      this.scope = source.scope();
      this.title = source.title();
      this.description = source.description();
      this.action = source.action();
    }
    @Override
    public EventProcedureStepEntity.Builder scope(ValueReference scope) {
      this.scope = scope;
      return this;
    }
    @Override
    public EventProcedureStepEntity.Builder title(ValueReference title) {
      // Optional.of rejects null, so title and description can be set here but not reset to empty.
      this.title = Optional.of(title);
      return this;
    }
    @Override
    public EventProcedureStepEntity.Builder description(ValueReference description) {
      this.description = Optional.of(description);
      return this;
    }
    @Override
    public EventProcedureStepEntity.Builder action(@jakarta.annotation.Nullable ActionEntity action) {
      // Unlike title and description, a null action is accepted and stored as empty, so passing
      // null clears any action copied in by toBuilder.
      this.action = Optional.ofNullable(action);
      return this;
    }
    @Override
    public EventProcedureStepEntity build() {
      // There is no required-property check, so any combination of set and unset fields builds
      // successfully.
      return new AutoValue_EventProcedureStepEntity(
          this.scope,
          this.title,
          this.description,
          this.action);
    }
  }

}
