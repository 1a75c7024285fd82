/*
 * Immutable AutoValue implementation of WidgetSummary, holding a widget's id, title, type,
 * eligibility flag, parameters and config. Every reference field is checked for null in the
 * constructor. Optional fields stand for absent values, so an absent title is Optional.empty(),
 * not null. equals and hashCode combine all six fields.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Optional;
import java.util.Set;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;

final class AutoValue_WidgetSummary extends WidgetSummary {

  private final String id;

  private final Optional<String> title;

  private final String type;

  private final boolean eligible;

  private final Optional<Set<Parameter>> parameters;

  private final WidgetConfigDTO config;

  AutoValue_WidgetSummary(
      String id,
      Optional<String> title,
      String type,
      boolean eligible,
      Optional<Set<Parameter>> parameters,
      WidgetConfigDTO config) {
    // Each reference field is checked before it is stored, so the NullPointerException names the
    // first null argument in parameter order.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    // Primitive, so it needs no null check.
    this.eligible = eligible;
    if (parameters == null) {
      throw new NullPointerException("Null parameters");
    }
    this.parameters = parameters;
    if (config == null) {
      throw new NullPointerException("Null config");
    }
    this.config = config;
  }

  /**
   * With no name given, Jackson takes each property name from the method, for example id or
   * eligible.
   */
  @JsonProperty
  @Override
  public String id() {
    return id;
  }

  @JsonProperty
  @Override
  public Optional<String> title() {
    return title;
  }

  @JsonProperty
  @Override
  public String type() {
    return type;
  }

  @JsonProperty
  @Override
  public boolean eligible() {
    return eligible;
  }

  @JsonProperty
  @Override
  public Optional<Set<Parameter>> parameters() {
    return parameters;
  }

  @JsonProperty
  @Override
  public WidgetConfigDTO config() {
    return config;
  }

  @Override
  public String toString() {
    return "WidgetSummary{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "type=" + type + ", "
        + "eligible=" + eligible + ", "
        + "parameters=" + parameters + ", "
        + "config=" + config
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof WidgetSummary) {
      WidgetSummary that = (WidgetSummary) o;
      // All six fields must match. Optional equality compares contents, so two empty titles are
      // equal, and eligible is compared by value.
      return this.id.equals(that.id())
          && this.title.equals(that.title())
          && this.type.equals(that.type())
          && this.eligible == that.eligible()
          && this.parameters.equals(that.parameters())
          && this.config.equals(that.config());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field folds in as h = (h * 1000003) ^ fieldHash, in declaration order, so changing the
    // field order changes every hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= eligible ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= parameters.hashCode();
    h$ *= 1000003;
    h$ ^= config.hashCode();
    return h$;
  }
}
