/*
 * The concrete immutable CorrelationRuleEntity. Its Builder collects the five properties, build()
 * checks that id and eventCreatorEquals are present, and then it hands all five to the private
 * constructor. equals and hashCode compare by value, so two entities with equal properties match
 * in sets and maps. stateLogic, occurrence and notForPeriod may stay null, and both equality and
 * hashing treat null as a value of its own.
 */
package org.zennoren.plugins.events.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.joda.time.Period;
import org.zennoren.plugins.events.processor.correlation.CorrelationRule;

final class AutoValue_CorrelationRuleEntity extends CorrelationRuleEntity {

  private final String id;

  @Nullable
  private final CorrelationRule.StateLogic stateLogic;

  private final ValueReference eventCreatorEquals;

  @Nullable
  private final ValueReference occurrence;

  @Nullable
  private final Period notForPeriod;

  /**
   * Private and reached only through Builder.build(), which has already rejected a null id or
   * eventCreatorEquals. Those two fields are therefore never null afterwards, and equals and
   * hashCode dereference them without a check.
   */
  private AutoValue_CorrelationRuleEntity(
      String id,
      @Nullable CorrelationRule.StateLogic stateLogic,
      ValueReference eventCreatorEquals,
      @Nullable ValueReference occurrence,
      @Nullable Period notForPeriod) {
    this.id = id;
    this.stateLogic = stateLogic;
    this.eventCreatorEquals = eventCreatorEquals;
    this.occurrence = occurrence;
    this.notForPeriod = notForPeriod;
  }

  @JsonProperty("id")
  @Override
  public String id() {
    return id;
  }

  @Nullable
  @JsonProperty("state_logic")
  @Override
  public CorrelationRule.StateLogic stateLogic() {
    return stateLogic;
  }

  @JsonProperty("event_creator_equals")
  @Override
  public ValueReference eventCreatorEquals() {
    return eventCreatorEquals;
  }

  @Nullable
  @JsonProperty("occurrence")
  @Override
  public ValueReference occurrence() {
    return occurrence;
  }

  @Nullable
  @JsonProperty("not_for_period")
  @Override
  public Period notForPeriod() {
    return notForPeriod;
  }

  @Override
  public String toString() {
    // Lists every property, including the nullable ones, which appear as "null" when absent.
    return "CorrelationRuleEntity{"
        + "id=" + id + ", "
        + "stateLogic=" + stateLogic + ", "
        + "eventCreatorEquals=" + eventCreatorEquals + ", "
        + "occurrence=" + occurrence + ", "
        + "notForPeriod=" + notForPeriod
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any CorrelationRuleEntity, not only this class, and reads the other object through
    // its accessors.
    if (o instanceof CorrelationRuleEntity) {
      CorrelationRuleEntity that = (CorrelationRuleEntity) o;
      // Compares the nullable properties null-safely: two nulls count as equal, while null against
      // a value does not.
      return this.id.equals(that.id())
          && (this.stateLogic == null ? that.stateLogic() == null : this.stateLogic.equals(that.stateLogic()))
          && this.eventCreatorEquals.equals(that.eventCreatorEquals())
          && (this.occurrence == null ? that.occurrence() == null : this.occurrence.equals(that.occurrence()))
          && (this.notForPeriod == null ? that.notForPeriod() == null : this.notForPeriod.equals(that.notForPeriod()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, and for each property in declaration order multiplies by 1000003 and then XORs
    // in that property's hash, with null counting as 0. For example, after the first multiply h$
    // is 1000003, and XOR with an id hash of 5 gives 1000006 before the next multiply.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= (stateLogic == null) ? 0 : this.stateLogic.hashCode();
    h$ *= 1000003;
    h$ ^= this.eventCreatorEquals.hashCode();
    h$ *= 1000003;
    h$ ^= (occurrence == null) ? 0 : this.occurrence.hashCode();
    h$ *= 1000003;
    h$ ^= (notForPeriod == null) ? 0 : this.notForPeriod.hashCode();
    return h$;
  }

  static final class Builder extends CorrelationRuleEntity.Builder {
    /**
     * Every builder field starts null, including the required ones, so build() can tell which were
     * never set.
     */
    private @org.jspecify.annotations.Nullable String id;
    private CorrelationRule.@org.jspecify.annotations.Nullable StateLogic stateLogic;
    private @org.jspecify.annotations.Nullable ValueReference eventCreatorEquals;
    private @org.jspecify.annotations.Nullable ValueReference occurrence;
    private @org.jspecify.annotations.Nullable Period notForPeriod;
    Builder() {
    }
    @Override
    public CorrelationRuleEntity.Builder id(String id) {
      // A null id is rejected at once with NullPointerException, rather than only at build().
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public CorrelationRuleEntity.Builder stateLogic(CorrelationRule.StateLogic stateLogic) {
      // Null is accepted here and yields an entity without state logic.
      this.stateLogic = stateLogic;
      return this;
    }
    @Override
    public CorrelationRuleEntity.Builder eventCreatorEquals(ValueReference eventCreatorEquals) {
      // Like id, a null eventCreatorEquals fails right away.
      if (eventCreatorEquals == null) {
        throw new NullPointerException("Null eventCreatorEquals");
      }
      this.eventCreatorEquals = eventCreatorEquals;
      return this;
    }
    @Override
    public CorrelationRuleEntity.Builder occurrence(ValueReference occurrence) {
      // Both occurrence and notForPeriod may be set to null or left unset.
      this.occurrence = occurrence;
      return this;
    }
    @Override
    public CorrelationRuleEntity.Builder notForPeriod(Period notForPeriod) {
      this.notForPeriod = notForPeriod;
      return this;
    }
    @Override
    public CorrelationRuleEntity build() {
      // Collects every missing required property into one message. With neither set, the message
      // reads "Missing required properties: id eventCreatorEquals".
      if (this.id == null
          || this.eventCreatorEquals == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.eventCreatorEquals == null) {
          missing.append(" eventCreatorEquals");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CorrelationRuleEntity(
          this.id,
          this.stateLogic,
          this.eventCreatorEquals,
          this.occurrence,
          this.notForPeriod);
    }
  }

}
