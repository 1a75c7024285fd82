/*
 * Immutable holder of four optional lists: searches, dashboards and events as strings, and logs as
 * EvidenceLog entries, each bound to a JSON key. Every property may be null, and the nested
 * Builder does no checks, so build() never throws and any list that was not passed stays null.
 * equals and hashCode treat null and an empty list as different values, so a request that omits a
 * list does not equal one that sends the same list empty.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;

final class AutoValue_UpdateEvidenceRequest extends UpdateEvidenceRequest {

  private final @Nullable List<String> searches;

  private final @Nullable List<String> dashboards;

  private final @Nullable List<String> events;

  private final @Nullable List<EvidenceLog> logs;

  /**
   * Private, so Builder.build() is the only way to create an instance.
   */
  private AutoValue_UpdateEvidenceRequest(
      @Nullable List<String> searches,
      @Nullable List<String> dashboards,
      @Nullable List<String> events,
      @Nullable List<EvidenceLog> logs) {
    this.searches = searches;
    this.dashboards = dashboards;
    this.events = events;
    this.logs = logs;
  }

  @JsonProperty("searches")
  @Override
  @Nullable public List<String> searches() {
    return searches;
  }

  @JsonProperty("dashboards")
  @Override
  @Nullable public List<String> dashboards() {
    return dashboards;
  }

  @JsonProperty("events")
  @Override
  @Nullable public List<String> events() {
    return events;
  }

  @JsonProperty("logs")
  @Override
  @Nullable public List<EvidenceLog> logs() {
    return logs;
  }

  @Override
  public String toString() {
    return "UpdateEvidenceRequest{"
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
    if (o instanceof UpdateEvidenceRequest) {
      UpdateEvidenceRequest that = (UpdateEvidenceRequest) o;
      // Each list is compared null-safely: two nulls match, and a null never matches a list, even
      // an empty one.
      return (this.searches == null ? that.searches() == null : this.searches.equals(that.searches()))
           && (this.dashboards == null ? that.dashboards() == null : this.dashboards.equals(that.dashboards()))
           && (this.events == null ? that.events() == null : this.events.equals(that.events()))
           && (this.logs == null ? that.logs() == null : this.logs.equals(that.logs()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // An empty searches list hashes to 1, giving 1000003 ^ 1 = 1000002 at this step, while null
    // gives 1000003 unchanged.
    h$ ^= (searches == null) ? 0 : searches.hashCode();
    h$ *= 1000003;
    h$ ^= (dashboards == null) ? 0 : dashboards.hashCode();
    h$ *= 1000003;
    h$ ^= (events == null) ? 0 : events.hashCode();
    h$ *= 1000003;
    h$ ^= (logs == null) ? 0 : logs.hashCode();
    return h$;
  }

  /**
   * Keeps no set flags because all four properties are optional objects whose absence is simply
   * null.
   */
  static final class Builder extends UpdateEvidenceRequest.Builder {
    private List<String> searches;
    private List<String> dashboards;
    private List<String> events;
    private List<EvidenceLog> logs;
    Builder() {
    }
    @Override
    public UpdateEvidenceRequest.Builder searches(List<String> searches) {
      this.searches = searches;
      return this;
    }
    @Override
    public UpdateEvidenceRequest.Builder dashboards(List<String> dashboards) {
      this.dashboards = dashboards;
      return this;
    }
    @Override
    public UpdateEvidenceRequest.Builder events(List<String> events) {
      this.events = events;
      return this;
    }
    @Override
    public UpdateEvidenceRequest.Builder logs(List<EvidenceLog> logs) {
      this.logs = logs;
      return this;
    }
    @Override
    public UpdateEvidenceRequest build() {
      return new AutoValue_UpdateEvidenceRequest(
          this.searches,
          this.dashboards,
          this.events,
          this.logs);
    }
  }

}
