/*
 * Concrete immutable form of the metric-group creation command, plus the builder that produces it.
 * Values flow in through the Builder setters, which reject null for each required property as soon
 * as it is given. build() in the abstract class checks the aggregation type against the metric
 * field, then autoBuild() checks that every required property was set and calls the private
 * constructor. Because of that order, the constructor itself does no null checks. equals and
 * hashCode cover all eight properties, and metricField is the only one allowed to be null.
 */
package org.zennoren.plugins.outliers.metricgroup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

final class AutoValue_CreateMetricGroupAggregationCommand extends CreateMetricGroupAggregationCommand {

  private final String strategy;

  private final TimeRange timerange;

  private final Set<String> streams;

  private final String query;

  private final CreateAggregationCommand.AggregationType aggregationType;

  /**
   * A LinkedHashSet keeps the group fields in the order given, but the Set equality used in equals
   * and hashCode ignores order, so {a, b} and {b, a} give equal commands.
   */
  private final LinkedHashSet<String> groupFields;

  private final String metricField;

  private final Set<CreateAggregationCommand.Flags> flags;

  /**
   * Private: instances come only from Builder.autoBuild(), which has already checked that every
   * property except metricField is non-null.
   */
  private AutoValue_CreateMetricGroupAggregationCommand(
      String strategy,
      TimeRange timerange,
      Set<String> streams,
      String query,
      CreateAggregationCommand.AggregationType aggregationType,
      LinkedHashSet<String> groupFields,
      @Nullable String metricField,
      Set<CreateAggregationCommand.Flags> flags) {
    this.strategy = strategy;
    this.timerange = timerange;
    this.streams = streams;
    this.query = query;
    this.aggregationType = aggregationType;
    this.groupFields = groupFields;
    this.metricField = metricField;
    this.flags = flags;
  }

  @JsonProperty("strategy")
  @Override
  public String strategy() {
    return strategy;
  }

  @JsonProperty("timerange")
  @Override
  public TimeRange timerange() {
    return timerange;
  }

  @JsonProperty("streams")
  @Override
  public Set<String> streams() {
    return streams;
  }

  @JsonProperty("query")
  @Override
  public String query() {
    return query;
  }

  @JsonProperty("agg_type")
  @Override
  public CreateAggregationCommand.AggregationType aggregationType() {
    return aggregationType;
  }

  @JsonProperty("group_fields")
  @Override
  public LinkedHashSet<String> groupFields() {
    return groupFields;
  }

  @JsonProperty("metric_field")
  @Nullable
  @Override
  public String metricField() {
    return metricField;
  }

  @JsonProperty("flags")
  @Override
  public Set<CreateAggregationCommand.Flags> flags() {
    return flags;
  }

  @Override
  public String toString() {
    return "CreateMetricGroupAggregationCommand{"
        + "strategy=" + strategy + ", "
        + "timerange=" + timerange + ", "
        + "streams=" + streams + ", "
        + "query=" + query + ", "
        + "aggregationType=" + aggregationType + ", "
        + "groupFields=" + groupFields + ", "
        + "metricField=" + metricField + ", "
        + "flags=" + flags
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CreateMetricGroupAggregationCommand) {
      CreateMetricGroupAggregationCommand that = (CreateMetricGroupAggregationCommand) o;
      return this.strategy.equals(that.strategy())
          && this.timerange.equals(that.timerange())
          && this.streams.equals(that.streams())
          && this.query.equals(that.query())
          && this.aggregationType.equals(that.aggregationType())
          && this.groupFields.equals(that.groupFields())
          && (this.metricField == null ? that.metricField() == null : this.metricField.equals(that.metricField()))
          && this.flags.equals(that.flags());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each property in declaration order, multiplies by 1000003 and XORs in
    // that property's hash; int overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= strategy.hashCode();
    h$ *= 1000003;
    h$ ^= timerange.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= query.hashCode();
    h$ *= 1000003;
    h$ ^= aggregationType.hashCode();
    h$ *= 1000003;
    h$ ^= groupFields.hashCode();
    h$ *= 1000003;
    // A null metric field contributes 0, which matches the null handling in equals.
    h$ ^= (metricField == null) ? 0 : metricField.hashCode();
    h$ *= 1000003;
    h$ ^= flags.hashCode();
    return h$;
  }

  /**
   * Mutable builder that collects the eight properties. Each required setter throws
   * NullPointerException on null, and the package-private getters let build() inspect values
   * before the object exists.
   */
  static final class Builder extends CreateMetricGroupAggregationCommand.Builder {
    private String strategy;
    private TimeRange timerange;
    private Set<String> streams;
    private String query;
    private CreateAggregationCommand.AggregationType aggregationType;
    private LinkedHashSet<String> groupFields;
    private String metricField;
    private Set<CreateAggregationCommand.Flags> flags;
    Builder() {
    }
    @Override
    public CreateMetricGroupAggregationCommand.Builder strategy(String strategy) {
      if (strategy == null) {
        throw new NullPointerException("Null strategy");
      }
      this.strategy = strategy;
      return this;
    }
    @Override
    public CreateMetricGroupAggregationCommand.Builder timerange(TimeRange timerange) {
      if (timerange == null) {
        throw new NullPointerException("Null timerange");
      }
      this.timerange = timerange;
      return this;
    }
    @Override
    public CreateMetricGroupAggregationCommand.Builder streams(Set<String> streams) {
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      this.streams = streams;
      return this;
    }
    @Override
    public CreateMetricGroupAggregationCommand.Builder query(String query) {
      if (query == null) {
        throw new NullPointerException("Null query");
      }
      this.query = query;
      return this;
    }
    @Override
    public CreateMetricGroupAggregationCommand.Builder aggregationType(CreateAggregationCommand.AggregationType aggregationType) {
      if (aggregationType == null) {
        throw new NullPointerException("Null aggregationType");
      }
      this.aggregationType = aggregationType;
      return this;
    }
    /**
     * Throws instead of returning null. Since build() reads the type first, an unset
     * aggregationType fails here with this message before autoBuild() can report it alongside the
     * other missing properties.
     */
    @Override
    CreateAggregationCommand.AggregationType aggregationType() {
      if (aggregationType == null) {
        throw new IllegalStateException("Property \"aggregationType\" has not been set");
      }
      return aggregationType;
    }
    @Override
    public CreateMetricGroupAggregationCommand.Builder groupFields(LinkedHashSet<String> groupFields) {
      if (groupFields == null) {
        throw new NullPointerException("Null groupFields");
      }
      this.groupFields = groupFields;
      return this;
    }
    /**
     * The only setter that accepts null, since a count aggregation must have no metric field.
     */
    @Override
    public CreateMetricGroupAggregationCommand.Builder metricField(@Nullable String metricField) {
      this.metricField = metricField;
      return this;
    }
    @Override
    @Nullable String metricField() {
      return metricField;
    }
    @Override
    public CreateMetricGroupAggregationCommand.Builder flags(Set<CreateAggregationCommand.Flags> flags) {
      if (flags == null) {
        throw new NullPointerException("Null flags");
      }
      this.flags = flags;
      return this;
    }
    @Override
    CreateMetricGroupAggregationCommand autoBuild() {
      // Collects every unset required property into one message instead of stopping at the first;
      // with strategy and query unset it throws "Missing required properties: strategy query".
      String missing = "";
      if (strategy == null) {
        missing += " strategy";
      }
      if (timerange == null) {
        missing += " timerange";
      }
      if (streams == null) {
        missing += " streams";
      }
      if (query == null) {
        missing += " query";
      }
      if (aggregationType == null) {
        missing += " aggregationType";
      }
      if (groupFields == null) {
        missing += " groupFields";
      }
      if (flags == null) {
        missing += " flags";
      }
      // metricField is left out of the checks above because null is a valid value for it.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments follow the constructor's parameter order; swapping two of the same type, such as
      // strategy and query, would not be caught by the compiler.
      return new AutoValue_CreateMetricGroupAggregationCommand(
          strategy,
          timerange,
          streams,
          query,
          aggregationType,
          groupFields,
          metricField,
          flags);
    }
  }

}
