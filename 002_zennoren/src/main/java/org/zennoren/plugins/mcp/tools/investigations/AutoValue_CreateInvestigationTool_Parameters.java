/*
 * Holds the immutable arguments for creating an investigation: name, priority and status are
 * required, while assignee, note and four evidence lists may be null. Instances come from the
 * nested Builder, whose build checks the three required values before calling the private
 * constructor. The accessors carry the JSON property names and descriptions for the tool's input.
 * equals and hashCode cover all nine values and treat two nulls as equal, and equals accepts any
 * CreateInvestigationTool.Parameters, comparing through its accessors.
 */
package org.zennoren.plugins.mcp.tools.investigations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Min;

import java.util.List;

import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;

final class AutoValue_CreateInvestigationTool_Parameters extends CreateInvestigationTool.Parameters {

  private final String name;

  @Min(1)
  private final Integer priority;

  private final String status;

  private final @Nullable String assignedTo;

  private final @Nullable String note;

  private final @Nullable List<String> evidenceEvents;

  private final @Nullable List<String> evidenceSearches;

  private final @Nullable List<String> evidenceDashboards;

  private final @Nullable List<EvidenceLog> evidenceLogs;

  /**
   * Private, so within this class only Builder.build calls it, after name, priority and status
   * have been checked for null; the list arguments are stored as the given references.
   */
  private AutoValue_CreateInvestigationTool_Parameters(
      String name,
      @Min(1) Integer priority,
      String status,
      @Nullable String assignedTo,
      @Nullable String note,
      @Nullable List<String> evidenceEvents,
      @Nullable List<String> evidenceSearches,
      @Nullable List<String> evidenceDashboards,
      @Nullable List<EvidenceLog> evidenceLogs) {
    this.name = name;
    this.priority = priority;
    this.status = status;
    this.assignedTo = assignedTo;
    this.note = note;
    this.evidenceEvents = evidenceEvents;
    this.evidenceSearches = evidenceSearches;
    this.evidenceDashboards = evidenceDashboards;
    this.evidenceLogs = evidenceLogs;
  }

  @JsonProperty(value = "name", required = true)
  @JsonPropertyDescription("Name of the investigation (required)")
  @Override
  public String name() {
    return name;
  }

  @Min(1)
  @JsonProperty(value = "priority", required = true)
  @JsonPropertyDescription("Priority level (required). IMPORTANT: Check the oneOf array in the schema and use the EXACT numeric value from the 'const' field. Do NOT use the title.")
  @Override
  public Integer priority() {
    return priority;
  }

  @JsonProperty(value = "status", required = true)
  @JsonPropertyDescription("Investigation status (required). IMPORTANT: Check the oneOf array in the schema and use the EXACT string value from the 'const' field (e.g., 'open', 'closed'). Match the case exactly - do NOT modify capitalization.")
  @Override
  public String status() {
    return status;
  }

  @JsonProperty("assigned_to")
  @JsonPropertyDescription("User or team ID to assign. Get valid IDs via get_possible_investigation_values tool.")
  @Override
  public @Nullable String assignedTo() {
    return assignedTo;
  }

  @JsonProperty("note")
  @JsonPropertyDescription("Note to append to investigation")
  @Override
  public @Nullable String note() {
    return note;
  }

  @JsonProperty("evidence_events")
  @JsonPropertyDescription("List of security event IDs to add as evidence")
  @Override
  public @Nullable List<String> evidenceEvents() {
    return evidenceEvents;
  }

  @JsonProperty("evidence_searches")
  @JsonPropertyDescription("List of saved search IDs to add as evidence")
  @Override
  public @Nullable List<String> evidenceSearches() {
    return evidenceSearches;
  }

  @JsonProperty("evidence_dashboards")
  @JsonPropertyDescription("List of dashboard IDs to add as evidence")
  @Override
  public @Nullable List<String> evidenceDashboards() {
    return evidenceDashboards;
  }

  @JsonProperty("evidence_logs")
  @JsonPropertyDescription("List of log entries to add as evidence. Each entry must contain 'id' and 'index' fields.")
  @Override
  public @Nullable List<EvidenceLog> evidenceLogs() {
    return evidenceLogs;
  }

  @Override
  public String toString() {
    // All nine values are printed, nulls as "null", in declaration order.
    return "Parameters{"
        + "name=" + name + ", "
        + "priority=" + priority + ", "
        + "status=" + status + ", "
        + "assignedTo=" + assignedTo + ", "
        + "note=" + note + ", "
        + "evidenceEvents=" + evidenceEvents + ", "
        + "evidenceSearches=" + evidenceSearches + ", "
        + "evidenceDashboards=" + evidenceDashboards + ", "
        + "evidenceLogs=" + evidenceLogs
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Comparison goes through that's accessors, so an instance of another Parameters subclass
    // holding the same values counts as equal. Required values are compared without null checks
    // because build never leaves them null; the optional ones are compared null-safely.
    if (o instanceof CreateInvestigationTool.Parameters) {
      CreateInvestigationTool.Parameters that = (CreateInvestigationTool.Parameters) o;
      return this.name.equals(that.name())
          && this.priority.equals(that.priority())
          && this.status.equals(that.status())
          && (this.assignedTo == null ? that.assignedTo() == null : this.assignedTo.equals(that.assignedTo()))
          && (this.note == null ? that.note() == null : this.note.equals(that.note()))
          && (this.evidenceEvents == null ? that.evidenceEvents() == null : this.evidenceEvents.equals(that.evidenceEvents()))
          && (this.evidenceSearches == null ? that.evidenceSearches() == null : this.evidenceSearches.equals(that.evidenceSearches()))
          && (this.evidenceDashboards == null ? that.evidenceDashboards() == null : this.evidenceDashboards.equals(that.evidenceDashboards()))
          && (this.evidenceLogs == null ? that.evidenceLogs() == null : this.evidenceLogs.equals(that.evidenceLogs()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in the next value's hash, with null counting
    // as 0 and int overflow wrapping. For name "a" (hash 97) the first steps give 1 * 1000003 =
    // 1000003, then 1000003 ^ 97 = 999970. Any value added to equals must also be added here, or
    // equal objects could hash differently.
    int h = 1;
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.priority.hashCode();
    h *= 1000003;
    h ^= this.status.hashCode();
    h *= 1000003;
    h ^= (this.assignedTo == null) ? 0 : this.assignedTo.hashCode();
    h *= 1000003;
    h ^= (this.note == null) ? 0 : this.note.hashCode();
    h *= 1000003;
    h ^= (this.evidenceEvents == null) ? 0 : this.evidenceEvents.hashCode();
    h *= 1000003;
    h ^= (this.evidenceSearches == null) ? 0 : this.evidenceSearches.hashCode();
    h *= 1000003;
    h ^= (this.evidenceDashboards == null) ? 0 : this.evidenceDashboards.hashCode();
    h *= 1000003;
    h ^= (this.evidenceLogs == null) ? 0 : this.evidenceLogs.hashCode();
    return h;
  }

  /**
   * Collects values through setters called in any order; every field starts null, and only build
   * decides whether the required ones are present.
   */
  static final class Builder extends CreateInvestigationTool.Parameters.Builder {
    private @Nullable String name;
    @Min(1)
    private @Nullable Integer priority;
    private @Nullable String status;
    private @Nullable String assignedTo;
    private @Nullable String note;
    private @Nullable List<String> evidenceEvents;
    private @Nullable List<String> evidenceSearches;
    private @Nullable List<String> evidenceDashboards;
    private @Nullable List<EvidenceLog> evidenceLogs;
    Builder() {
    }
    @Override
    public CreateInvestigationTool.Parameters.Builder name(String name) {
      // The three required setters reject null at once with a NullPointerException, so an explicit
      // null name fails here rather than in build. The optional setters below store null as given.
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public CreateInvestigationTool.Parameters.Builder priority(Integer priority) {
      if (priority == null) {
        throw new NullPointerException("Null priority");
      }
      this.priority = priority;
      return this;
    }
    @Override
    public CreateInvestigationTool.Parameters.Builder status(String status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    public CreateInvestigationTool.Parameters.Builder assignedTo(@Nullable String assignedTo) {
      this.assignedTo = assignedTo;
      return this;
    }
    @Override
    public CreateInvestigationTool.Parameters.Builder note(@Nullable String note) {
      this.note = note;
      return this;
    }
    @Override
    public CreateInvestigationTool.Parameters.Builder evidenceEvents(@Nullable List<String> evidenceEvents) {
      this.evidenceEvents = evidenceEvents;
      return this;
    }
    @Override
    public CreateInvestigationTool.Parameters.Builder evidenceSearches(@Nullable List<String> evidenceSearches) {
      this.evidenceSearches = evidenceSearches;
      return this;
    }
    @Override
    public CreateInvestigationTool.Parameters.Builder evidenceDashboards(@Nullable List<String> evidenceDashboards) {
      this.evidenceDashboards = evidenceDashboards;
      return this;
    }
    @Override
    public CreateInvestigationTool.Parameters.Builder evidenceLogs(@Nullable List<EvidenceLog> evidenceLogs) {
      this.evidenceLogs = evidenceLogs;
      return this;
    }
    @Override
    public CreateInvestigationTool.Parameters build() {
      // All three checks run before the throw, so the message names every missing value: with
      // neither name nor status set it reads "Missing required properties: name status". The
      // builder is not reset afterwards, so calling build again returns another instance with the
      // same values.
      if (this.name == null
          || this.priority == null
          || this.status == null) {
        StringBuilder missing = new StringBuilder();
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.priority == null) {
          missing.append(" priority");
        }
        if (this.status == null) {
          missing.append(" status");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CreateInvestigationTool_Parameters(
          this.name,
          this.priority,
          this.status,
          this.assignedTo,
          this.note,
          this.evidenceEvents,
          this.evidenceSearches,
          this.evidenceDashboards,
          this.evidenceLogs);
    }
  }

}
