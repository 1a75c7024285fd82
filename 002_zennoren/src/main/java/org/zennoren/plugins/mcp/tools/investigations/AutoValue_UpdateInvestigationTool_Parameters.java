/*
 * Holds the arguments of an investigation update as an immutable value. Each accessor maps to a
 * snake_case JSON key and carries the description shown in the tool's schema. Instances come only
 * from the nested Builder, which gathers values through chained setters and whose build call
 * refuses to finish without an investigation ID. Every other property may be null. equals and
 * hashCode cover all ten properties with null-safe comparisons, so two updates that set the same
 * fields to the same values behave as the same key in maps and sets.
 */
package org.zennoren.plugins.mcp.tools.investigations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Min;

import java.util.List;

import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;

/**
 * Concrete subclass of UpdateInvestigationTool.Parameters. investigationId is the only property
 * that is never null once an instance exists, because the Builder checks it before calling the
 * private constructor.
 */
final class AutoValue_UpdateInvestigationTool_Parameters extends UpdateInvestigationTool.Parameters {
  private final String investigationId;

  private final @Nullable String name;

  private final @Nullable @Min(value = 1L) Integer priority;

  private final @Nullable String status;

  private final @Nullable String assignedTo;

  private final @Nullable Boolean archived;

  private final @Nullable List<String> evidenceEvents;

  private final @Nullable List<String> evidenceSearches;

  private final @Nullable List<String> evidenceDashboards;

  private final @Nullable List<EvidenceLog> evidenceLogs;

  /**
   * Private, so the nested Builder is the only way in. It performs no checks itself and stores the
   * list references it receives without copying them, so later changes to a caller's list show
   * through the accessors.
   */
  private AutoValue_UpdateInvestigationTool_Parameters(
      String investigationId,
      @Nullable String name,
      @Nullable @Min(value = 1L) Integer priority,
      @Nullable String status,
      @Nullable String assignedTo,
      @Nullable Boolean archived,
      @Nullable List<String> evidenceEvents,
      @Nullable List<String> evidenceSearches,
      @Nullable List<String> evidenceDashboards,
      @Nullable List<EvidenceLog> evidenceLogs) {
    this.investigationId = investigationId;
    this.name = name;
    this.priority = priority;
    this.status = status;
    this.assignedTo = assignedTo;
    this.archived = archived;
    this.evidenceEvents = evidenceEvents;
    this.evidenceSearches = evidenceSearches;
    this.evidenceDashboards = evidenceDashboards;
    this.evidenceLogs = evidenceLogs;
  }

  /**
   * required = true marks investigation_id as mandatory in the JSON mapping and schema; the
   * matching guarantee on the Java side comes from the Builder.
   */
  @JsonPropertyDescription("ID of the investigation to update (required)")
  @JsonProperty(value = "investigation_id", required = true)
  @Override
  public String investigationId() {
    return investigationId;
  }

  @JsonPropertyDescription("New name for the investigation")
  @JsonProperty("name")
  @Override
  public @Nullable String name() {
    return name;
  }

  @JsonPropertyDescription("New priority level. IMPORTANT: Check the oneOf array in the schema and use the EXACT numeric value from the 'const' field. Do NOT use the title.")
  @JsonProperty("priority")
  @Override
  public @Nullable @Min(value = 1L) Integer priority() {
    return priority;
  }

  @JsonPropertyDescription("New investigation status. IMPORTANT: Check the oneOf array in the schema and use the EXACT string value from the 'const' field (e.g., 'Open', 'In Progress', 'Closed'). Match the case exactly - do NOT modify capitalization.")
  @JsonProperty("status")
  @Override
  public @Nullable String status() {
    return status;
  }

  /**
   * An empty string and null stay two distinct values here; this class passes either through
   * unchanged and leaves their meaning to the code that reads it.
   */
  @JsonPropertyDescription("User or team ID to assign. Use empty string or null to unassign. Get valid IDs via get_possible_investigation_values tool.")
  @JsonProperty("assigned_to")
  @Override
  public @Nullable String assignedTo() {
    return assignedTo;
  }

  @JsonPropertyDescription("Archive status (true to archive, false to unarchive)")
  @JsonProperty("archived")
  @Override
  public @Nullable Boolean archived() {
    return archived;
  }

  @JsonPropertyDescription("List of security event IDs to add as evidence")
  @JsonProperty("evidence_events")
  @Override
  public @Nullable List<String> evidenceEvents() {
    return evidenceEvents;
  }

  @JsonPropertyDescription("List of saved search IDs to add as evidence")
  @JsonProperty("evidence_searches")
  @Override
  public @Nullable List<String> evidenceSearches() {
    return evidenceSearches;
  }

  @JsonPropertyDescription("List of dashboard IDs to add as evidence")
  @JsonProperty("evidence_dashboards")
  @Override
  public @Nullable List<String> evidenceDashboards() {
    return evidenceDashboards;
  }

  @JsonPropertyDescription("List of log entries to add as evidence. Each entry must contain 'id' and 'index' fields.")
  @JsonProperty("evidence_logs")
  @Override
  public @Nullable List<EvidenceLog> evidenceLogs() {
    return evidenceLogs;
  }

  /**
   * Prints every property in declaration order; null properties print as the word null, and lists
   * use their own toString, e.g. evidenceEvents=[e1, e2].
   */
  @Override
  public String toString() {
    return "Parameters{"
        + "investigationId=" + investigationId + ", "
        + "name=" + name + ", "
        + "priority=" + priority + ", "
        + "status=" + status + ", "
        + "assignedTo=" + assignedTo + ", "
        + "archived=" + archived + ", "
        + "evidenceEvents=" + evidenceEvents + ", "
        + "evidenceSearches=" + evidenceSearches + ", "
        + "evidenceDashboards=" + evidenceDashboards + ", "
        + "evidenceLogs=" + evidenceLogs
        + "}";
  }

  /**
   * Accepts any UpdateInvestigationTool.Parameters, not only this class, and reads the other side
   * through its accessors. investigationId is compared without a null check because the Builder
   * never lets it be null. Lists compare with List.equals, so the same IDs in a different order
   * make the objects unequal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UpdateInvestigationTool.Parameters) {
      UpdateInvestigationTool.Parameters that = (UpdateInvestigationTool.Parameters) o;
      return this.investigationId.equals(that.investigationId())
          && (this.name == null ? that.name() == null : this.name.equals(that.name()))
          && (this.priority == null ? that.priority() == null : this.priority.equals(that.priority()))
          && (this.status == null ? that.status() == null : this.status.equals(that.status()))
          && (this.assignedTo == null ? that.assignedTo() == null : this.assignedTo.equals(that.assignedTo()))
          && (this.archived == null ? that.archived() == null : this.archived.equals(that.archived()))
          && (this.evidenceEvents == null ? that.evidenceEvents() == null : this.evidenceEvents.equals(that.evidenceEvents()))
          && (this.evidenceSearches == null ? that.evidenceSearches() == null : this.evidenceSearches.equals(that.evidenceSearches()))
          && (this.evidenceDashboards == null ? that.evidenceDashboards() == null : this.evidenceDashboards.equals(that.evidenceDashboards()))
          && (this.evidenceLogs == null ? that.evidenceLogs() == null : this.evidenceLogs.equals(that.evidenceLogs()));
    }
    return false;
  }

  /**
   * Starts at 1 and, for each property in order, multiplies by 1000003 and then XORs in that
   * property's hash, with null contributing 0; int overflow simply wraps around. For
   * investigationId "a" (hash 97) the first step gives 1000003 ^ 97 = 999970.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.investigationId.hashCode();
    h$ *= 1000003;
    h$ ^= (this.name == null) ? 0 : this.name.hashCode();
    h$ *= 1000003;
    h$ ^= (this.priority == null) ? 0 : this.priority.hashCode();
    h$ *= 1000003;
    h$ ^= (this.status == null) ? 0 : this.status.hashCode();
    h$ *= 1000003;
    h$ ^= (this.assignedTo == null) ? 0 : this.assignedTo.hashCode();
    h$ *= 1000003;
    h$ ^= (this.archived == null) ? 0 : this.archived.hashCode();
    h$ *= 1000003;
    h$ ^= (this.evidenceEvents == null) ? 0 : this.evidenceEvents.hashCode();
    h$ *= 1000003;
    h$ ^= (this.evidenceSearches == null) ? 0 : this.evidenceSearches.hashCode();
    h$ *= 1000003;
    h$ ^= (this.evidenceDashboards == null) ? 0 : this.evidenceDashboards.hashCode();
    h$ *= 1000003;
    h$ ^= (this.evidenceLogs == null) ? 0 : this.evidenceLogs.hashCode();
    return h$;
  }

  /**
   * Mutable collector of property values. Every field starts as null, and the setters may be
   * called in any order and any number of times, with the last call winning.
   */
  static final class Builder extends UpdateInvestigationTool.Parameters.Builder {
    /**
     * Stays null until investigationId(...) is called, which is how build detects that it was
     * never set.
     */
    private @org.jspecify.annotations.Nullable String investigationId;
    private String name;
    private @Min(value = 1L) Integer priority;
    private String status;
    private String assignedTo;
    private Boolean archived;
    private List<String> evidenceEvents;
    private List<String> evidenceSearches;
    private List<String> evidenceDashboards;
    private List<EvidenceLog> evidenceLogs;
    Builder() {
    }
    @Override
    public UpdateInvestigationTool.Parameters.Builder investigationId(String investigationId) {
      // Rejects null at the setter, so the error points at the bad call rather than surfacing
      // later in build.
      if (investigationId == null) {
        throw new NullPointerException("Null investigationId");
      }
      this.investigationId = investigationId;
      return this;
    }
    /**
     * For the optional properties null is accepted and overwrites any value set earlier, so
     * passing null clears a previous setting.
     */
    @Override
    public UpdateInvestigationTool.Parameters.Builder name(@Nullable String name) {
      this.name = name;
      return this;
    }
    @Override
    public UpdateInvestigationTool.Parameters.Builder priority(@Nullable Integer priority) {
      this.priority = priority;
      return this;
    }
    @Override
    public UpdateInvestigationTool.Parameters.Builder status(@Nullable String status) {
      this.status = status;
      return this;
    }
    @Override
    public UpdateInvestigationTool.Parameters.Builder assignedTo(@Nullable String assignedTo) {
      this.assignedTo = assignedTo;
      return this;
    }
    @Override
    public UpdateInvestigationTool.Parameters.Builder archived(@Nullable Boolean archived) {
      this.archived = archived;
      return this;
    }
    @Override
    public UpdateInvestigationTool.Parameters.Builder evidenceEvents(@Nullable List<String> evidenceEvents) {
      this.evidenceEvents = evidenceEvents;
      return this;
    }
    @Override
    public UpdateInvestigationTool.Parameters.Builder evidenceSearches(@Nullable List<String> evidenceSearches) {
      this.evidenceSearches = evidenceSearches;
      return this;
    }
    @Override
    public UpdateInvestigationTool.Parameters.Builder evidenceDashboards(@Nullable List<String> evidenceDashboards) {
      this.evidenceDashboards = evidenceDashboards;
      return this;
    }
    @Override
    public UpdateInvestigationTool.Parameters.Builder evidenceLogs(@Nullable List<EvidenceLog> evidenceLogs) {
      this.evidenceLogs = evidenceLogs;
      return this;
    }
    /**
     * Each call makes a new instance from the current field values, so one Builder can produce
     * several values, and they share any list objects it was given.
     */
    @Override
    public UpdateInvestigationTool.Parameters build() {
      // Only investigationId is checked; e.g. a Builder with just name set fails here with
      // "Missing required properties: investigationId".
      if (this.investigationId == null) {
        String missing = " investigationId";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UpdateInvestigationTool_Parameters(
          this.investigationId,
          this.name,
          this.priority,
          this.status,
          this.assignedTo,
          this.archived,
          this.evidenceEvents,
          this.evidenceSearches,
          this.evidenceDashboards,
          this.evidenceLogs);
    }
  }

}
