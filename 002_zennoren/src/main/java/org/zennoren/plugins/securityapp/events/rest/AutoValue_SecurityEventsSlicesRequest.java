/*
 * Immutable value holding the parameters of a security-events slices request: a query, a filter, a
 * time range, a time zone, a slice column and an include-all flag. The accessors carry the
 * snake_case JSON names used when the value is written out. Instances come only from the nested
 * Builder, either fresh or seeded from an existing request through toBuilder. The builder rejects
 * null in each object setter and refuses to build until all six properties have been supplied.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTimeZone;
import org.jspecify.annotations.Nullable;

final class AutoValue_SecurityEventsSlicesRequest extends SecurityEventsSlicesRequest {

  private final String query;

  private final SecurityEventsFilter filter;

  private final TimeRange timerange;

  private final DateTimeZone timezone;

  private final String sliceColumn;

  /**
   * Primitive, so it cannot be null; whether it was supplied is tracked separately by the
   * builder's set$0 flag.
   */
  private final boolean includeAll;

  private AutoValue_SecurityEventsSlicesRequest(
      String query,
      SecurityEventsFilter filter,
      TimeRange timerange,
      DateTimeZone timezone,
      String sliceColumn,
      boolean includeAll) {
    this.query = query;
    this.filter = filter;
    this.timerange = timerange;
    this.timezone = timezone;
    this.sliceColumn = sliceColumn;
    this.includeAll = includeAll;
  }

  @JsonProperty("query")
  @Override
  public String query() {
    return query;
  }

  @JsonProperty("filter")
  @Override
  public SecurityEventsFilter filter() {
    return filter;
  }

  @JsonProperty("timerange")
  @Override
  public TimeRange timerange() {
    return timerange;
  }

  @JsonProperty("timezone")
  @Override
  public DateTimeZone timezone() {
    return timezone;
  }

  @JsonProperty("slice_column")
  @Override
  public String sliceColumn() {
    return sliceColumn;
  }

  @JsonProperty("include_all")
  @Override
  public boolean includeAll() {
    return includeAll;
  }

  @Override
  public String toString() {
    return "SecurityEventsSlicesRequest{"
        + "query=" + query + ", "
        + "filter=" + filter + ", "
        + "timerange=" + timerange + ", "
        + "timezone=" + timezone + ", "
        + "sliceColumn=" + sliceColumn + ", "
        + "includeAll=" + includeAll
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SecurityEventsSlicesRequest) {
      SecurityEventsSlicesRequest that = (SecurityEventsSlicesRequest) o;
      // Accepts any SecurityEventsSlicesRequest and reads the other side through its accessors,
      // not only this class. The object fields are never null here, because the builder rejects
      // null, so equals is called on them without null guards.
      return this.query.equals(that.query())
          && this.filter.equals(that.filter())
          && this.timerange.equals(that.timerange())
          && this.timezone.equals(that.timezone())
          && this.sliceColumn.equals(that.sliceColumn())
          && this.includeAll == that.includeAll();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by the prime 1000003 and then XORs in one property
    // hash, so property order affects the result. The boolean contributes 1231 or 1237, the same
    // values Boolean.hashCode uses, and the properties are the same ones equals compares.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= query.hashCode();
    h$ *= 1000003;
    h$ ^= filter.hashCode();
    h$ *= 1000003;
    h$ ^= timerange.hashCode();
    h$ *= 1000003;
    h$ ^= timezone.hashCode();
    h$ *= 1000003;
    h$ ^= sliceColumn.hashCode();
    h$ *= 1000003;
    h$ ^= includeAll ? 1231 : 1237;
    return h$;
  }

  @Override
  public SecurityEventsSlicesRequest.Builder toBuilder() {
    // Copies all six current values into a new builder, so changes made through it produce a new
    // instance and leave this one untouched.
    return new AutoValue_SecurityEventsSlicesRequest.Builder(this);
  }

  static final class Builder extends SecurityEventsSlicesRequest.Builder {
    private @Nullable String query;
    private @Nullable SecurityEventsFilter filter;
    private @Nullable TimeRange timerange;
    private @Nullable DateTimeZone timezone;
    private @Nullable String sliceColumn;
    private boolean includeAll;
    /**
     * Bit 0 records that includeAll was given; the object properties use null to mean unset
     * instead.
     */
    private byte set$0;
    Builder() {
    }
    Builder(SecurityEventsSlicesRequest source) {
      this.query = source.query();
      this.filter = source.filter();
      this.timerange = source.timerange();
      this.timezone = source.timezone();
      this.sliceColumn = source.sliceColumn();
      this.includeAll = source.includeAll();
      // A copy starts complete, because the source already had every property, so includeAll
      // counts as set.
      set$0 = (byte) 1;
    }
    @Override
    public SecurityEventsSlicesRequest.Builder query(String query) {
      // Null is rejected at the setter, so the only way build sees a null is a property that was
      // never set.
      if (query == null) {
        throw new NullPointerException("Null query");
      }
      this.query = query;
      return this;
    }
    @Override
    public SecurityEventsSlicesRequest.Builder filter(SecurityEventsFilter filter) {
      if (filter == null) {
        throw new NullPointerException("Null filter");
      }
      this.filter = filter;
      return this;
    }
    @Override
    public SecurityEventsSlicesRequest.Builder timerange(TimeRange timerange) {
      if (timerange == null) {
        throw new NullPointerException("Null timerange");
      }
      this.timerange = timerange;
      return this;
    }
    @Override
    public SecurityEventsSlicesRequest.Builder timezone(DateTimeZone timezone) {
      if (timezone == null) {
        throw new NullPointerException("Null timezone");
      }
      this.timezone = timezone;
      return this;
    }
    @Override
    public SecurityEventsSlicesRequest.Builder sliceColumn(String sliceColumn) {
      if (sliceColumn == null) {
        throw new NullPointerException("Null sliceColumn");
      }
      this.sliceColumn = sliceColumn;
      return this;
    }
    @Override
    public SecurityEventsSlicesRequest.Builder includeAll(boolean includeAll) {
      this.includeAll = includeAll;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public SecurityEventsSlicesRequest build() {
      // Only bit 0 is ever written, so set$0 is either 0 or 1, and any value other than 1 means
      // includeAll was never supplied.
      if (set$0 != 1
          || this.query == null
          || this.filter == null
          || this.timerange == null
          || this.timezone == null
          || this.sliceColumn == null) {
        // Names every missing property in one message. For example, a builder given only query and
        // filter fails with "Missing required properties: timerange timezone sliceColumn
        // includeAll".
        StringBuilder missing = new StringBuilder();
        if (this.query == null) {
          missing.append(" query");
        }
        if (this.filter == null) {
          missing.append(" filter");
        }
        if (this.timerange == null) {
          missing.append(" timerange");
        }
        if (this.timezone == null) {
          missing.append(" timezone");
        }
        if (this.sliceColumn == null) {
          missing.append(" sliceColumn");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" includeAll");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SecurityEventsSlicesRequest(
          this.query,
          this.filter,
          this.timerange,
          this.timezone,
          this.sliceColumn,
          this.includeAll);
    }
  }

}
