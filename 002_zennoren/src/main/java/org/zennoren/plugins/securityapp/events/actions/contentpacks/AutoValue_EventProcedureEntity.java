/*
 * Holds a procedure for a content pack: an optional scope, an optional title and description, and
 * an ordered list of step ids, with value equality and a builder. Instances come only from the
 * Builder, either empty or seeded from an existing entity by toBuilder. build requires only steps,
 * and the accessor annotations set the JSON names, with scope written as "_scope".
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

final class AutoValue_EventProcedureEntity extends EventProcedureEntity {

  /**
   * The only field that may be null, since the builder neither requires nor checks it; equals and
   * hashCode therefore treat a null scope as a separate case.
   */
  private final @Nullable ValueReference scope;

  private final Optional<ValueReference> title;

  private final Optional<ValueReference> description;

  private final List<ModelId> steps;

  private AutoValue_EventProcedureEntity(
      @Nullable ValueReference scope,
      Optional<ValueReference> title,
      Optional<ValueReference> description,
      List<ModelId> steps) {
    this.scope = scope;
    this.title = title;
    this.description = description;
    this.steps = steps;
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

  @JsonProperty(value = "steps")
  @Override public List<ModelId> steps() {
    return steps;
  }

  @Override
  public String toString() {
    return "EventProcedureEntity{"
        + "scope=" + scope + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "steps=" + steps
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EventProcedureEntity) {
      EventProcedureEntity that = (EventProcedureEntity) o;
      // Compares through the other object's accessors, so any EventProcedureEntity with equal
      // values matches, not only this class; steps must match in both order and content.
      return ((this.scope == null) ? (that.scope() == null) : this.scope.equals(that.scope()))
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.steps.equals(that.steps());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying the running value by 1000003 and XORing in the
    // field's hash, with int overflow wrapping; with a null scope the first round gives 1 *
    // 1000003 ^ 0 = 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (scope == null) ? 0 : scope.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= steps.hashCode();
    return h$;
  }

  @Override
  public EventProcedureEntity.Builder toBuilder() {
    return new AutoValue_EventProcedureEntity.Builder(this);
  }

  static final class Builder extends EventProcedureEntity.Builder {
    private ValueReference scope;
    private Optional<ValueReference> title = Optional.empty();
    private Optional<ValueReference> description = Optional.empty();
    private @Nullable List<ModelId> steps;
    Builder() {
    }
    Builder(EventProcedureEntity source) {
      this.scope = source.scope();
      this.title = source.title();
      this.description = source.description();
      this.steps = source.steps();
    }
    @Override
    public EventProcedureEntity.Builder scope(ValueReference scope) {
      this.scope = scope;
      return this;
    }
    @Override
    public EventProcedureEntity.Builder title(ValueReference title) {
      // Optional.of throws NullPointerException on null, so once a title or description is set it
      // cannot be reset to empty through these setters.
      this.title = Optional.of(title);
      return this;
    }
    @Override
    public EventProcedureEntity.Builder description(ValueReference description) {
      this.description = Optional.of(description);
      return this;
    }
    @Override
    public EventProcedureEntity.Builder steps(List<ModelId> steps) {
      // Because null is rejected here, steps can only stay null if this setter is never called,
      // and build reports that case.
      if (steps == null) {
        throw new NullPointerException("Null steps");
      }
      this.steps = steps;
      return this;
    }
    @Override
    public EventProcedureEntity build() {
      if (this.steps == null) {
        // steps is the only required field, so the message is always "Missing required properties:
        // steps".
        String missing = " steps";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_EventProcedureEntity(
          this.scope,
          this.title,
          this.description,
          this.steps);
    }
  }

}
