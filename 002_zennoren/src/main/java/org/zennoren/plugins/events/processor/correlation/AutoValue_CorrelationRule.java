/*
 * Immutable correlation rule: a required id and event-creator string plus optional state logic,
 * occurrence count and Joda Period. The Builder refuses null for the two required strings at set
 * time and checks them again in build(); the other three may stay null. With no primitive
 * properties the builder needs no set-flag mask, since null alone marks what is unset. equals and
 * hashCode handle the optional fields null-aware.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.Period;

final class AutoValue_CorrelationRule extends CorrelationRule {

  private final String id;

  /**
   * Optional; null when no state logic was given.
   */
  @Nullable
  private final CorrelationRule.StateLogic stateLogic;

  private final String eventCreatorEquals;

  /**
   * A boxed Integer so that absence can be null, unlike a primitive int, which would default to 0.
   */
  @Nullable
  private final Integer occurrence;

  @Nullable
  private final Period notForPeriod;

  /**
   * Private, so instances are made only by Builder.build().
   */
  private AutoValue_CorrelationRule(
      String id,
      @Nullable CorrelationRule.StateLogic stateLogic,
      String eventCreatorEquals,
      @Nullable Integer occurrence,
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

  @JsonProperty("state_logic")
  @Nullable
  @Override
  public CorrelationRule.StateLogic stateLogic() {
    return stateLogic;
  }

  @JsonProperty("event_creator_equals")
  @Override
  public String eventCreatorEquals() {
    return eventCreatorEquals;
  }

  @JsonProperty("occurrence")
  @Nullable
  @Override
  public Integer occurrence() {
    return occurrence;
  }

  @JsonProperty("not_for_period")
  @Nullable
  @Override
  public Period notForPeriod() {
    return notForPeriod;
  }

  @Override
  public String toString() {
    return "CorrelationRule{"
        + "id=" + id + ", "
        + "stateLogic=" + stateLogic + ", "
        + "eventCreatorEquals=" + eventCreatorEquals + ", "
        + "occurrence=" + occurrence + ", "
        + "notForPeriod=" + notForPeriod
        + "}";
  }

  /**
   * Joda Period equality compares field by field, so a period of 60 minutes does not equal one of
   * 1 hour.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CorrelationRule) {
      CorrelationRule that = (CorrelationRule) o;
      // Each optional property equals only when both sides are null or the values match; required
      // ones use plain equals since they cannot be null.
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
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    // A null optional property adds 0, consistent with equals treating two nulls as equal.
    h$ ^= (stateLogic == null) ? 0 : this.stateLogic.hashCode();
    h$ *= 1000003;
    h$ ^= this.eventCreatorEquals.hashCode();
    h$ *= 1000003;
    h$ ^= (occurrence == null) ? 0 : this.occurrence.hashCode();
    h$ *= 1000003;
    h$ ^= (notForPeriod == null) ? 0 : this.notForPeriod.hashCode();
    return h$;
  }

  static final class Builder extends CorrelationRule.Builder {
    private @org.jspecify.annotations.Nullable String id;
    /**
     * No null check on the optional setters; leaving them unset or passing null gives the same
     * result.
     */
    private CorrelationRule.StateLogic stateLogic;
    private @org.jspecify.annotations.Nullable String eventCreatorEquals;
    private Integer occurrence;
    private Period notForPeriod;
    @Override
    public CorrelationRule.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public CorrelationRule.Builder stateLogic(CorrelationRule.StateLogic stateLogic) {
      this.stateLogic = stateLogic;
      return this;
    }
    @Override
    public CorrelationRule.Builder eventCreatorEquals(String eventCreatorEquals) {
      if (eventCreatorEquals == null) {
        throw new NullPointerException("Null eventCreatorEquals");
      }
      this.eventCreatorEquals = eventCreatorEquals;
      return this;
    }
    @Override
    public CorrelationRule.Builder occurrence(Integer occurrence) {
      this.occurrence = occurrence;
      return this;
    }
    @Override
    public CorrelationRule.Builder notForPeriod(Period notForPeriod) {
      this.notForPeriod = notForPeriod;
      return this;
    }
    @Override
    public CorrelationRule build() {
      // Only id and eventCreatorEquals are required.
      if (this.id != null
          && this.eventCreatorEquals != null) {
        return new AutoValue_CorrelationRule(
            this.id,
            this.stateLogic,
            this.eventCreatorEquals,
            this.occurrence,
            this.notForPeriod);
      }
      // With neither set the message is "Missing required properties: id eventCreatorEquals".
      StringBuilder missing = new StringBuilder();
      if (this.id == null) {
        missing.append(" id");
      }
      if (this.eventCreatorEquals == null) {
        missing.append(" eventCreatorEquals");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
