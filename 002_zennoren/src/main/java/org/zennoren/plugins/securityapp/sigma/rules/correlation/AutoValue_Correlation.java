/*
 * Immutable value implementation of Correlation: a correlation type, an ordered list of rule
 * references, a timespan string, and an optional groupBy set and Condition. The Builder refuses
 * null for type, rules and timespan as soon as a setter receives it. build() reports every one of
 * those three still unset in a single IllegalStateException, while groupBy and condition may stay
 * null. equals, hashCode and toString cover all five properties.
 */
package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;

final class AutoValue_Correlation extends Correlation {

  private final CorrelationType type;

  /**
   * Stored as passed in, not copied, so a caller who later changes the list also changes this
   * value and its hash.
   */
  private final List<String> rules;

  private final @Nullable Set<String> groupBy;

  private final String timespan;

  private final @Nullable Condition condition;

  /**
   * Only build() calls this, after its check, so type, rules and timespan are never null here.
   */
  private AutoValue_Correlation(
      CorrelationType type,
      List<String> rules,
      @Nullable Set<String> groupBy,
      String timespan,
      @Nullable Condition condition) {
    this.type = type;
    this.rules = rules;
    this.groupBy = groupBy;
    this.timespan = timespan;
    this.condition = condition;
  }

  @Override
  public CorrelationType type() {
    return type;
  }

  @Override
  public List<String> rules() {
    return rules;
  }

  @Override
  public @Nullable Set<String> groupBy() {
    return groupBy;
  }

  @Override
  public String timespan() {
    return timespan;
  }

  @Override
  public @Nullable Condition condition() {
    return condition;
  }

  @Override
  public String toString() {
    return "Correlation{"
        + "type=" + type + ", "
        + "rules=" + rules + ", "
        + "groupBy=" + groupBy + ", "
        + "timespan=" + timespan + ", "
        + "condition=" + condition
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Correlation) {
      Correlation that = (Correlation) o;
      // Required properties are compared directly because build() guarantees they are non-null;
      // the nullable ones get the two-null test. List order matters for rules, but not for the
      // groupBy set.
      return this.type.equals(that.type())
          && this.rules.equals(that.rules())
          && (this.groupBy == null ? that.groupBy() == null : this.groupBy.equals(that.groupBy()))
          && this.timespan.equals(that.timespan())
          && (this.condition == null ? that.condition() == null : this.condition.equals(that.condition()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same fixed-order multiply-and-xor mix as Condition. Null groupBy or condition
    // contributes 0, and condition contributes its own hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= rules.hashCode();
    h$ *= 1000003;
    h$ ^= (groupBy == null) ? 0 : groupBy.hashCode();
    h$ *= 1000003;
    h$ ^= timespan.hashCode();
    h$ *= 1000003;
    h$ ^= (condition == null) ? 0 : condition.hashCode();
    return h$;
  }

  static final class Builder extends Correlation.Builder {
    private CorrelationType type;
    private List<String> rules;
    private Set<String> groupBy;
    private String timespan;
    private Condition condition;
    Builder() {
    }
    @Override
    public Correlation.Builder type(CorrelationType type) {
      // Fails at the call rather than at build(), so the stack trace points at the code that
      // passed null.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public Correlation.Builder rules(List<String> rules) {
      if (rules == null) {
        throw new NullPointerException("Null rules");
      }
      this.rules = rules;
      return this;
    }
    /**
     * Nullable properties take null without complaint, leaving them unset.
     */
    @Override
    public Correlation.Builder groupBy(@Nullable Set<String> groupBy) {
      this.groupBy = groupBy;
      return this;
    }
    @Override
    public Correlation.Builder timespan(String timespan) {
      if (timespan == null) {
        throw new NullPointerException("Null timespan");
      }
      this.timespan = timespan;
      return this;
    }
    @Override
    public Correlation.Builder condition(@Nullable Condition condition) {
      this.condition = condition;
      return this;
    }
    @Override
    public Correlation build() {
      // Collects every missing name before throwing. For example, a builder given only type fails
      // with "Missing required properties: rules timespan".
      String missing = "";
      if (this.type == null) {
        missing += " type";
      }
      if (this.rules == null) {
        missing += " rules";
      }
      if (this.timespan == null) {
        missing += " timespan";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Correlation(
          this.type,
          this.rules,
          this.groupBy,
          this.timespan,
          this.condition);
    }
  }
}
