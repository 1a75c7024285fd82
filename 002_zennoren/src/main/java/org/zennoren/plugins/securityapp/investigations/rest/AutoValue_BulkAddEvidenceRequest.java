/*
 * Immutable value holding a list of investigation ids plus optional lists of searches, dashboards,
 * events and logs. Instances are made only through the nested Builder: callers call its setters,
 * then build() checks that investigationIds was set and passes all five values to the private
 * constructor. Jackson reads the values through the annotated accessors, and equality and hashing
 * cover all five fields.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;

final class AutoValue_BulkAddEvidenceRequest extends BulkAddEvidenceRequest {

  /**
   * Required property: the builder setter rejects null, and build() fails if the setter was never
   * called, so it is never null in a built instance.
   */
  private final List<String> investigationIds;

  /**
   * The four optional lists stay null when unset on the builder; no empty list is put in their
   * place.
   */
  private final @Nullable List<String> searches;

  private final @Nullable List<String> dashboards;

  private final @Nullable List<String> events;

  private final @Nullable List<EvidenceLog> logs;

  private AutoValue_BulkAddEvidenceRequest(
      List<String> investigationIds,
      @Nullable List<String> searches,
      @Nullable List<String> dashboards,
      @Nullable List<String> events,
      @Nullable List<EvidenceLog> logs) {
    this.investigationIds = investigationIds;
    this.searches = searches;
    this.dashboards = dashboards;
    this.events = events;
    this.logs = logs;
  }

  /**
   * Only this property's JSON name differs from its accessor name; the lists are returned by
   * reference, with no copy made.
   */
  @JsonProperty("investigation_ids")
  @Override
  public List<String> investigationIds() {
    return investigationIds;
  }

  @JsonProperty("searches")
  @Override
  public @Nullable List<String> searches() {
    return searches;
  }

  @JsonProperty("dashboards")
  @Override
  public @Nullable List<String> dashboards() {
    return dashboards;
  }

  @JsonProperty("events")
  @Override
  public @Nullable List<String> events() {
    return events;
  }

  @JsonProperty("logs")
  @Override
  public @Nullable List<EvidenceLog> logs() {
    return logs;
  }

  /**
   * String concatenation prints a null list as the text null.
   */
  @Override
  public String toString() {
    return "BulkAddEvidenceRequest{"
        + "investigationIds=" + investigationIds + ", "
        + "searches=" + searches + ", "
        + "dashboards=" + dashboards + ", "
        + "events=" + events + ", "
        + "logs=" + logs
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any BulkAddEvidenceRequest and reads the other side through its accessors. Each pair
    // of lists must be equal by List.equals, or both must be null.
    if (o instanceof BulkAddEvidenceRequest) {
      BulkAddEvidenceRequest that = (BulkAddEvidenceRequest) o;
      return this.investigationIds.equals(that.investigationIds())
          && (this.searches == null ? that.searches() == null : this.searches.equals(that.searches()))
          && (this.dashboards == null ? that.dashboards() == null : this.dashboards.equals(that.dashboards()))
          && (this.events == null ? that.events() == null : this.events.equals(that.events()))
          && (this.logs == null ? that.logs() == null : this.logs.equals(that.logs()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next field's hash, counting null as 0. Field
    // order therefore changes the result, and int overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.investigationIds.hashCode();
    h$ *= 1000003;
    h$ ^= (searches == null) ? 0 : this.searches.hashCode();
    h$ *= 1000003;
    h$ ^= (dashboards == null) ? 0 : this.dashboards.hashCode();
    h$ *= 1000003;
    h$ ^= (events == null) ? 0 : this.events.hashCode();
    h$ *= 1000003;
    h$ ^= (logs == null) ? 0 : this.logs.hashCode();
    return h$;
  }

  /**
   * Mutable, unsynchronized builder; build() may be called repeatedly, and every result shares the
   * list instances last passed to the setters.
   */
  static final class Builder extends BulkAddEvidenceRequest.Builder {
    private @org.jspecify.annotations.Nullable List<String> investigationIds;
    private List<String> searches;
    private List<String> dashboards;
    private List<String> events;
    private List<EvidenceLog> logs;
    Builder() {
    }
    @Override
    public BulkAddEvidenceRequest.Builder investigationIds(List<String> investigationIds) {
      // Failing here keeps a null from ever reaching build(); the field is nullable only because
      // it starts out unset.
      if (investigationIds == null) {
        throw new NullPointerException("Null investigationIds");
      }
      this.investigationIds = investigationIds;
      return this;
    }
    @Override
    public BulkAddEvidenceRequest.Builder searches(List<String> searches) {
      this.searches = searches;
      return this;
    }
    @Override
    public BulkAddEvidenceRequest.Builder dashboards(List<String> dashboards) {
      this.dashboards = dashboards;
      return this;
    }
    @Override
    public BulkAddEvidenceRequest.Builder events(List<String> events) {
      this.events = events;
      return this;
    }
    @Override
    public BulkAddEvidenceRequest.Builder logs(List<EvidenceLog> logs) {
      this.logs = logs;
      return this;
    }
    @Override
    public BulkAddEvidenceRequest build() {
      // Reached only when investigationIds() was never called; the message appends each missing
      // name after a leading space.
      if (this.investigationIds == null) {
        String missing = " investigationIds";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BulkAddEvidenceRequest(
          this.investigationIds,
          this.searches,
          this.dashboards,
          this.events,
          this.logs);
    }
  }

}
