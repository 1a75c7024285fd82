/*
 * Implements Detection as an immutable value holding the condition list, an optional timeframe and
 * the named searches. The constructor is private, so an instance can only be created through the
 * nested builder. equals and hashCode cover all three properties, and toBuilder lets a changed
 * copy be built from an existing value.
 */
package org.zennoren.plugins.securityapp.sigma.rules.detection;

import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;

final class AutoValue_Detection extends Detection {

  private final List<String> condition;

  private final @Nullable String timeframe;

  private final Map<String, DetectionSearch> searches;

  private AutoValue_Detection(
      List<String> condition,
      @Nullable String timeframe,
      Map<String, DetectionSearch> searches) {
    this.condition = condition;
    this.timeframe = timeframe;
    this.searches = searches;
  }

  @Override
  public List<String> condition() {
    return condition;
  }

  @Override
  public @Nullable String timeframe() {
    return timeframe;
  }

  @Override
  public Map<String, DetectionSearch> searches() {
    return searches;
  }

  @Override
  public String toString() {
    return "Detection{"
        + "condition=" + condition + ", "
        + "timeframe=" + timeframe + ", "
        + "searches=" + searches
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any Detection implementation compares equal when its accessors return equal values, not only
    // instances of this class.
    if (o instanceof Detection) {
      Detection that = (Detection) o;
      // timeframe may be null, so it is compared null-safely. condition and searches are never
      // null once built.
      return this.condition.equals(that.condition())
          && (this.timeframe == null ? that.timeframe() == null : this.timeframe.equals(that.timeframe()))
          && this.searches.equals(that.searches());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each property is folded in by multiplying by 1000003 and XOR-ing its hash, and a null
    // timeframe adds 0. Values that are equal under equals therefore hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= condition.hashCode();
    h$ *= 1000003;
    h$ ^= (timeframe == null) ? 0 : timeframe.hashCode();
    h$ *= 1000003;
    h$ ^= searches.hashCode();
    return h$;
  }

  @Override
  public Detection.Builder toBuilder() {
    // The new builder starts with this value's list and map references, not copies of them.
    return new AutoValue_Detection.Builder(this);
  }

  static final class Builder extends Detection.Builder {
    private List<String> condition;
    private String timeframe;
    private Map<String, DetectionSearch> searches;
    Builder() {
    }
    private Builder(Detection source) {
      this.condition = source.condition();
      this.timeframe = source.timeframe();
      this.searches = source.searches();
    }
    @Override
    public Detection.Builder condition(List<String> condition) {
      // Required properties reject null at once with a NullPointerException, while timeframe
      // accepts null.
      if (condition == null) {
        throw new NullPointerException("Null condition");
      }
      this.condition = condition;
      return this;
    }
    @Override
    public Detection.Builder timeframe(@Nullable String timeframe) {
      this.timeframe = timeframe;
      return this;
    }
    @Override
    public Detection.Builder searches(Map<String, DetectionSearch> searches) {
      if (searches == null) {
        throw new NullPointerException("Null searches");
      }
      this.searches = searches;
      return this;
    }
    @Override
    public Detection build() {
      // Every missing required property is reported in one message, e.g. a builder with neither
      // set throws "Missing required properties: condition searches".
      String missing = "";
      if (this.condition == null) {
        missing += " condition";
      }
      if (this.searches == null) {
        missing += " searches";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Detection(
          this.condition,
          this.timeframe,
          this.searches);
    }
  }
}
