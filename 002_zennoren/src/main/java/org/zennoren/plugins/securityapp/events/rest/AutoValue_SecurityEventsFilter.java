/*
 * Holds an immutable set of event search criteria and a builder that enforces which of them must
 * be present. Nine criteria are sets that must be supplied, even if empty. alerts and the risk
 * score range are Optional and default to empty in the builder. toBuilder() seeds a new builder
 * from an existing filter, so a caller can change a few criteria and build again. build() names
 * every required set still missing. Jackson reads each accessor under a snake_case name, and
 * equals and hashCode combine all eleven fields.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.jspecify.annotations.Nullable;

@SuppressWarnings("ALL")
final class AutoValue_SecurityEventsFilter extends SecurityEventsFilter {

  /**
   * Held as an Optional rather than a nullable reference: an absent alerts criterion is
   * Optional.empty(), never null.
   */
  private final Optional<SecurityEventsFilter.Alerts> alerts;

  /**
   * Required. An empty set is a valid value and differs from never calling the setter, which
   * build() rejects.
   */
  private final Set<String> eventDefinitions;

  private final Set<String> eventDefinitionTypes;

  private final Set<String> priority;

  private final Set<SecurityEvent.Status> status;

  private final Set<String> owner;

  private final Set<String> mitreCategories;

  private final Set<String> associatedAssets;

  /**
   * Optional list of doubles. This class places no check on the list's length or on its values.
   */
  private final Optional<List<Double>> riskScoreRange;

  private final Set<String> associatedInvestigations;

  private final Set<String> eventIds;

  /**
   * Private, and called only from Builder.build(), which has already rejected every null set. As a
   * result, no field of a built instance is null.
   */
  private AutoValue_SecurityEventsFilter(
      Optional<SecurityEventsFilter.Alerts> alerts,
      Set<String> eventDefinitions,
      Set<String> eventDefinitionTypes,
      Set<String> priority,
      Set<SecurityEvent.Status> status,
      Set<String> owner,
      Set<String> mitreCategories,
      Set<String> associatedAssets,
      Optional<List<Double>> riskScoreRange,
      Set<String> associatedInvestigations,
      Set<String> eventIds) {
    this.alerts = alerts;
    this.eventDefinitions = eventDefinitions;
    this.eventDefinitionTypes = eventDefinitionTypes;
    this.priority = priority;
    this.status = status;
    this.owner = owner;
    this.mitreCategories = mitreCategories;
    this.associatedAssets = associatedAssets;
    this.riskScoreRange = riskScoreRange;
    this.associatedInvestigations = associatedInvestigations;
    this.eventIds = eventIds;
  }

  /**
   * Returns the Optional itself, so an absent value appears as Optional.empty() and not as null.
   */
  @JsonProperty(value = "alerts")
  @Override
  public Optional<SecurityEventsFilter.Alerts> alerts() {
    return alerts;
  }

  @JsonProperty(value = "event_definitions")
  @Override
  public Set<String> eventDefinitions() {
    return eventDefinitions;
  }

  @JsonProperty(value = "event_definition_types")
  @Override
  public Set<String> eventDefinitionTypes() {
    return eventDefinitionTypes;
  }

  @JsonProperty(value = "priority")
  @Override
  public Set<String> priority() {
    return priority;
  }

  @JsonProperty(value = "status")
  @Override
  public Set<SecurityEvent.Status> status() {
    return status;
  }

  @JsonProperty(value = "owner")
  @Override
  public Set<String> owner() {
    return owner;
  }

  @JsonProperty(value = "mitre_categories")
  @Override
  public Set<String> mitreCategories() {
    return mitreCategories;
  }

  @JsonProperty(value = "associated_assets")
  @Override
  public Set<String> associatedAssets() {
    return associatedAssets;
  }

  /**
   * Returns the Optional itself; an unset range is Optional.empty().
   */
  @JsonProperty(value = "risk_score_range")
  @Override
  public Optional<List<Double>> riskScoreRange() {
    return riskScoreRange;
  }

  @JsonProperty(value = "associated_investigations")
  @Override
  public Set<String> associatedInvestigations() {
    return associatedInvestigations;
  }

  @JsonProperty(value = "event_ids")
  @Override
  public Set<String> eventIds() {
    return eventIds;
  }

  @Override
  public String toString() {
    return "SecurityEventsFilter{"
        + "alerts=" + alerts + ", "
        + "eventDefinitions=" + eventDefinitions + ", "
        + "eventDefinitionTypes=" + eventDefinitionTypes + ", "
        + "priority=" + priority + ", "
        + "status=" + status + ", "
        + "owner=" + owner + ", "
        + "mitreCategories=" + mitreCategories + ", "
        + "associatedAssets=" + associatedAssets + ", "
        + "riskScoreRange=" + riskScoreRange + ", "
        + "associatedInvestigations=" + associatedInvestigations + ", "
        + "eventIds=" + eventIds
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // The other object is read through its accessors, so any SecurityEventsFilter with equal
    // values matches.
    if (o instanceof SecurityEventsFilter) {
      SecurityEventsFilter that = (SecurityEventsFilter) o;
      // Each field is compared with equals directly because none is null after build(). Set
      // comparison follows Set.equals, so element order and set implementation don't matter. An
      // Optional matches when both are empty or both hold equal values.
      return this.alerts.equals(that.alerts())
          && this.eventDefinitions.equals(that.eventDefinitions())
          && this.eventDefinitionTypes.equals(that.eventDefinitionTypes())
          && this.priority.equals(that.priority())
          && this.status.equals(that.status())
          && this.owner.equals(that.owner())
          && this.mitreCategories.equals(that.mitreCategories())
          && this.associatedAssets.equals(that.associatedAssets())
          && this.riskScoreRange.equals(that.riskScoreRange())
          && this.associatedInvestigations.equals(that.associatedInvestigations())
          && this.eventIds.equals(that.eventIds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR step over all eleven fields. Set.hashCode is the
    // sum of its elements' hashes, so equal sets of different implementations hash alike, which
    // keeps this consistent with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= alerts.hashCode();
    h$ *= 1000003;
    h$ ^= eventDefinitions.hashCode();
    h$ *= 1000003;
    h$ ^= eventDefinitionTypes.hashCode();
    h$ *= 1000003;
    h$ ^= priority.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= owner.hashCode();
    h$ *= 1000003;
    h$ ^= mitreCategories.hashCode();
    h$ *= 1000003;
    h$ ^= associatedAssets.hashCode();
    h$ *= 1000003;
    h$ ^= riskScoreRange.hashCode();
    h$ *= 1000003;
    h$ ^= associatedInvestigations.hashCode();
    h$ *= 1000003;
    h$ ^= eventIds.hashCode();
    return h$;
  }

  /**
   * The new builder already holds every required set, so calling build() on it straight away
   * yields a filter equal to this one.
   */
  @Override
  public SecurityEventsFilter.Builder toBuilder() {
    return new AutoValue_SecurityEventsFilter.Builder(this);
  }

  static final class Builder extends SecurityEventsFilter.Builder {
    /**
     * Defaults to empty, so alerts can be left unset without build() failing.
     */
    private Optional<SecurityEventsFilter.Alerts> alerts = Optional.empty();
    /**
     * Null means not yet supplied, and build() reports it as missing.
     */
    private @Nullable Set<String> eventDefinitions;
    private @Nullable Set<String> eventDefinitionTypes;
    private @Nullable Set<String> priority;
    private @Nullable Set<SecurityEvent.Status> status;
    private @Nullable Set<String> owner;
    private @Nullable Set<String> mitreCategories;
    private @Nullable Set<String> associatedAssets;
    private Optional<List<Double>> riskScoreRange = Optional.empty();
    private @Nullable Set<String> associatedInvestigations;
    private @Nullable Set<String> eventIds;
    Builder() {
    }
    /**
     * Takes each value by reference from the source's accessors. The new builder and the source
     * therefore share the same set and list objects.
     */
    Builder(SecurityEventsFilter source) {
      this.alerts = source.alerts();
      this.eventDefinitions = source.eventDefinitions();
      this.eventDefinitionTypes = source.eventDefinitionTypes();
      this.priority = source.priority();
      this.status = source.status();
      this.owner = source.owner();
      this.mitreCategories = source.mitreCategories();
      this.associatedAssets = source.associatedAssets();
      this.riskScoreRange = source.riskScoreRange();
      this.associatedInvestigations = source.associatedInvestigations();
      this.eventIds = source.eventIds();
    }
    @Override
    public SecurityEventsFilter.Builder alerts(SecurityEventsFilter.Alerts alerts) {
      // Optional.of throws NullPointerException on null, so this setter cannot clear alerts back
      // to empty.
      this.alerts = Optional.of(alerts);
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder eventDefinitions(Set<String> eventDefinitions) {
      // Rejects null at once; pass an empty set instead of null.
      if (eventDefinitions == null) {
        throw new NullPointerException("Null eventDefinitions");
      }
      this.eventDefinitions = eventDefinitions;
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder eventDefinitionTypes(Set<String> eventDefinitionTypes) {
      if (eventDefinitionTypes == null) {
        throw new NullPointerException("Null eventDefinitionTypes");
      }
      this.eventDefinitionTypes = eventDefinitionTypes;
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder priority(Set<String> priority) {
      if (priority == null) {
        throw new NullPointerException("Null priority");
      }
      this.priority = priority;
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder status(Set<SecurityEvent.Status> status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder owner(Set<String> owner) {
      if (owner == null) {
        throw new NullPointerException("Null owner");
      }
      this.owner = owner;
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder mitreCategories(Set<String> mitreCategories) {
      if (mitreCategories == null) {
        throw new NullPointerException("Null mitreCategories");
      }
      this.mitreCategories = mitreCategories;
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder associatedAssets(Set<String> associatedAssets) {
      if (associatedAssets == null) {
        throw new NullPointerException("Null associatedAssets");
      }
      this.associatedAssets = associatedAssets;
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder riskScoreRange(@jakarta.annotation.Nullable List<Double> riskScoreRange) {
      // Unlike alerts, null is accepted here and stored as Optional.empty(), which clears any
      // range set before.
      this.riskScoreRange = Optional.ofNullable(riskScoreRange);
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder associatedInvestigations(Set<String> associatedInvestigations) {
      if (associatedInvestigations == null) {
        throw new NullPointerException("Null associatedInvestigations");
      }
      this.associatedInvestigations = associatedInvestigations;
      return this;
    }
    @Override
    public SecurityEventsFilter.Builder eventIds(Set<String> eventIds) {
      if (eventIds == null) {
        throw new NullPointerException("Null eventIds");
      }
      this.eventIds = eventIds;
      return this;
    }
    @Override
    public SecurityEventsFilter build() {
      // alerts and riskScoreRange are left out of this check because they start as
      // Optional.empty() and no setter makes them null.
      if (this.eventDefinitions == null
          || this.eventDefinitionTypes == null
          || this.priority == null
          || this.status == null
          || this.owner == null
          || this.mitreCategories == null
          || this.associatedAssets == null
          || this.associatedInvestigations == null
          || this.eventIds == null) {
        // Every missing set is named in one message. For example, with only owner and eventIds
        // unset, the message reads "Missing required properties: owner eventIds".
        StringBuilder missing = new StringBuilder();
        if (this.eventDefinitions == null) {
          missing.append(" eventDefinitions");
        }
        if (this.eventDefinitionTypes == null) {
          missing.append(" eventDefinitionTypes");
        }
        if (this.priority == null) {
          missing.append(" priority");
        }
        if (this.status == null) {
          missing.append(" status");
        }
        if (this.owner == null) {
          missing.append(" owner");
        }
        if (this.mitreCategories == null) {
          missing.append(" mitreCategories");
        }
        if (this.associatedAssets == null) {
          missing.append(" associatedAssets");
        }
        if (this.associatedInvestigations == null) {
          missing.append(" associatedInvestigations");
        }
        if (this.eventIds == null) {
          missing.append(" eventIds");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder's references pass straight into the instance. A mutable set given to a setter
      // is therefore shared with the built filter, and changing it afterwards changes the filter's
      // contents.
      return new AutoValue_SecurityEventsFilter(
          this.alerts,
          this.eventDefinitions,
          this.eventDefinitionTypes,
          this.priority,
          this.status,
          this.owner,
          this.mitreCategories,
          this.associatedAssets,
          this.riskScoreRange,
          this.associatedInvestigations,
          this.eventIds);
    }
  }

}
