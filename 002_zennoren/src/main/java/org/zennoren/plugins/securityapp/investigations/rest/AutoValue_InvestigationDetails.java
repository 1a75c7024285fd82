/*
 * Holds the full details of one investigation as an immutable value, mapped to JSON and MongoDB
 * through the annotated accessors. The constructor is private, so instances come only from the
 * nested Builder's build(), either from an empty builder or from one seeded with an existing
 * instance through toBuilder(). Setters reject null for required references right away, and
 * build() reports every required property still unset in one exception. Because a primitive
 * boolean cannot be null, the builder records whether archived was set in a bit flag. equals and
 * hashCode cover all eighteen fields and treat the nullable ones as equal when both are null.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_InvestigationDetails extends InvestigationDetails {

  /**
   * Nullable here, unlike the id of InvestigationListItem, so equals and hashCode both handle null
   * for it.
   */
  private final @Nullable String id;

  private final boolean archived;

  private final String name;

  private final @Nullable Integer priority;

  private final @Nullable String status;

  private final @Nullable String assignedTo;

  private final DateTime createdAt;

  private final DateTime updatedAt;

  private final List<ViewDetails> searches;

  private final List<ViewDetails> dashboards;

  private final List<EventDto> events;

  private final Set<EvidenceLog> logs;

  private final List<NoteDetails> notes;

  private final List<AssetResponse> associatedAssets;

  private final @Nullable String summary;

  private final @Nullable DateTime summaryUpdatedAt;

  private final @Nullable Integer logsCount;

  private final @Nullable Integer eventsCount;

  /**
   * Stores each argument by plain reference, so a collection passed in stays shared with whoever
   * built it. No null checks happen here; the Builder setters and build() are what keep the
   * required fields non-null.
   */
  private AutoValue_InvestigationDetails(
      @Nullable String id,
      boolean archived,
      String name,
      @Nullable Integer priority,
      @Nullable String status,
      @Nullable String assignedTo,
      DateTime createdAt,
      DateTime updatedAt,
      List<ViewDetails> searches,
      List<ViewDetails> dashboards,
      List<EventDto> events,
      Set<EvidenceLog> logs,
      List<NoteDetails> notes,
      List<AssetResponse> associatedAssets,
      @Nullable String summary,
      @Nullable DateTime summaryUpdatedAt,
      @Nullable Integer logsCount,
      @Nullable Integer eventsCount) {
    this.id = id;
    this.archived = archived;
    this.name = name;
    this.priority = priority;
    this.status = status;
    this.assignedTo = assignedTo;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.searches = searches;
    this.dashboards = dashboards;
    this.events = events;
    this.logs = logs;
    this.notes = notes;
    this.associatedAssets = associatedAssets;
    this.summary = summary;
    this.summaryUpdatedAt = summaryUpdatedAt;
    this.logsCount = logsCount;
    this.eventsCount = eventsCount;
  }

  /**
   * The mongojack annotations make this the document key stored as an ObjectId, while JSON still
   * uses the name "id".
   */
  @Id
  @ObjectId
  @JsonProperty("id")
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("archived")
  @Override
  public boolean archived() {
    return archived;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("priority")
  @Nullable
  @Override
  public Integer priority() {
    return priority;
  }

  @JsonProperty("status")
  @Nullable
  @Override
  public String status() {
    return status;
  }

  /**
   * JSON names use snake_case, so this value appears as "assigned_to", unlike the camelCase
   * accessor.
   */
  @JsonProperty("assigned_to")
  @Nullable
  @Override
  public String assignedTo() {
    return assignedTo;
  }

  @JsonProperty("created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty("updated_at")
  @Override
  public DateTime updatedAt() {
    return updatedAt;
  }

  @JsonProperty("searches")
  @Override
  public List<ViewDetails> searches() {
    return searches;
  }

  @JsonProperty("dashboards")
  @Override
  public List<ViewDetails> dashboards() {
    return dashboards;
  }

  @JsonProperty("events")
  @Override
  public List<EventDto> events() {
    return events;
  }

  @JsonProperty("logs")
  @Override
  public Set<EvidenceLog> logs() {
    return logs;
  }

  @JsonProperty("notes")
  @Override
  public List<NoteDetails> notes() {
    return notes;
  }

  @JsonProperty("associated_assets")
  @Override
  public List<AssetResponse> associatedAssets() {
    return associatedAssets;
  }

  @JsonProperty("summary")
  @Nullable
  @Override
  public String summary() {
    return summary;
  }

  @JsonProperty("summary_updated_at")
  @Nullable
  @Override
  public DateTime summaryUpdatedAt() {
    return summaryUpdatedAt;
  }

  @JsonProperty("logs_count")
  @Nullable
  @Override
  public Integer logsCount() {
    return logsCount;
  }

  @JsonProperty("events_count")
  @Nullable
  @Override
  public Integer eventsCount() {
    return eventsCount;
  }

  /**
   * Prints every field, including the full contents of each list and the logs set, so the text
   * grows with the evidence attached.
   */
  @Override
  public String toString() {
    return "InvestigationDetails{"
        + "id=" + id + ", "
        + "archived=" + archived + ", "
        + "name=" + name + ", "
        + "priority=" + priority + ", "
        + "status=" + status + ", "
        + "assignedTo=" + assignedTo + ", "
        + "createdAt=" + createdAt + ", "
        + "updatedAt=" + updatedAt + ", "
        + "searches=" + searches + ", "
        + "dashboards=" + dashboards + ", "
        + "events=" + events + ", "
        + "logs=" + logs + ", "
        + "notes=" + notes + ", "
        + "associatedAssets=" + associatedAssets + ", "
        + "summary=" + summary + ", "
        + "summaryUpdatedAt=" + summaryUpdatedAt + ", "
        + "logsCount=" + logsCount + ", "
        + "eventsCount=" + eventsCount
        + "}";
  }

  /**
   * Accepts any InvestigationDetails, not only this class, and reads the other side through its
   * accessors. Required fields are compared with a direct equals because build() never leaves them
   * null. The lists compare element by element in order, while logs is a Set and ignores order.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InvestigationDetails) {
      InvestigationDetails that = (InvestigationDetails) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.archived == that.archived()
          && this.name.equals(that.name())
          && (this.priority == null ? that.priority() == null : this.priority.equals(that.priority()))
          && (this.status == null ? that.status() == null : this.status.equals(that.status()))
          && (this.assignedTo == null ? that.assignedTo() == null : this.assignedTo.equals(that.assignedTo()))
          && this.createdAt.equals(that.createdAt())
          && this.updatedAt.equals(that.updatedAt())
          && this.searches.equals(that.searches())
          && this.dashboards.equals(that.dashboards())
          && this.events.equals(that.events())
          && this.logs.equals(that.logs())
          && this.notes.equals(that.notes())
          && this.associatedAssets.equals(that.associatedAssets())
          && (this.summary == null ? that.summary() == null : this.summary.equals(that.summary()))
          && (this.summaryUpdatedAt == null ? that.summaryUpdatedAt() == null : this.summaryUpdatedAt.equals(that.summaryUpdatedAt()))
          && (this.logsCount == null ? that.logsCount() == null : this.logsCount.equals(that.logsCount()))
          && (this.eventsCount == null ? that.eventsCount() == null : this.eventsCount.equals(that.eventsCount()));
    }
    return false;
  }

  /**
   * Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
   * that field's hash. A null contributes 0, and archived contributes 1231 or 1237. For example,
   * after the first step h$ is 1000003, and a null id leaves it at 1000003 before the next
   * multiply. Int overflow simply wraps, and the result stays consistent with equals.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= archived ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= (priority == null) ? 0 : priority.hashCode();
    h$ *= 1000003;
    h$ ^= (status == null) ? 0 : status.hashCode();
    h$ *= 1000003;
    h$ ^= (assignedTo == null) ? 0 : assignedTo.hashCode();
    h$ *= 1000003;
    h$ ^= createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= updatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= searches.hashCode();
    h$ *= 1000003;
    h$ ^= dashboards.hashCode();
    h$ *= 1000003;
    h$ ^= events.hashCode();
    h$ *= 1000003;
    h$ ^= logs.hashCode();
    h$ *= 1000003;
    h$ ^= notes.hashCode();
    h$ *= 1000003;
    h$ ^= associatedAssets.hashCode();
    h$ *= 1000003;
    h$ ^= (summary == null) ? 0 : summary.hashCode();
    h$ *= 1000003;
    h$ ^= (summaryUpdatedAt == null) ? 0 : summaryUpdatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= (logsCount == null) ? 0 : logsCount.hashCode();
    h$ *= 1000003;
    h$ ^= (eventsCount == null) ? 0 : eventsCount.hashCode();
    return h$;
  }

  /**
   * Seeds a new Builder with every current value, so a caller can change one field and build a
   * separate instance while this one stays unchanged.
   */
  @Override
  public InvestigationDetails.Builder toBuilder() {
    return new AutoValue_InvestigationDetails.Builder(this);
  }

  /**
   * A mutable builder whose required reference fields start as null, which is the signal build()
   * uses to find properties that were never set.
   */
  static final class Builder extends InvestigationDetails.Builder {
    private @Nullable String id;
    private boolean archived;
    private @org.jspecify.annotations.Nullable String name;
    private @Nullable Integer priority;
    private @Nullable String status;
    private @Nullable String assignedTo;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    private @org.jspecify.annotations.Nullable DateTime updatedAt;
    private @org.jspecify.annotations.Nullable List<ViewDetails> searches;
    private @org.jspecify.annotations.Nullable List<ViewDetails> dashboards;
    private @org.jspecify.annotations.Nullable List<EventDto> events;
    private @org.jspecify.annotations.Nullable Set<EvidenceLog> logs;
    private @org.jspecify.annotations.Nullable List<NoteDetails> notes;
    private @org.jspecify.annotations.Nullable List<AssetResponse> associatedAssets;
    private @Nullable String summary;
    private @Nullable DateTime summaryUpdatedAt;
    private @Nullable Integer logsCount;
    private @Nullable Integer eventsCount;
    /**
     * Only bit 0 is used, and it records that archived was set, because a boolean that defaults to
     * false cannot tell "unset" apart from an explicit false.
     */
    private byte set$0;

    Builder() {
    }

    /**
     * Copies every field from source and marks archived as set, since an existing instance always
     * has a defined archived value. The collections are copied by reference, not duplicated.
     */
    Builder(InvestigationDetails source) {
      this.id = source.id();
      this.archived = source.archived();
      this.name = source.name();
      this.priority = source.priority();
      this.status = source.status();
      this.assignedTo = source.assignedTo();
      this.createdAt = source.createdAt();
      this.updatedAt = source.updatedAt();
      this.searches = source.searches();
      this.dashboards = source.dashboards();
      this.events = source.events();
      this.logs = source.logs();
      this.notes = source.notes();
      this.associatedAssets = source.associatedAssets();
      this.summary = source.summary();
      this.summaryUpdatedAt = source.summaryUpdatedAt();
      this.logsCount = source.logsCount();
      this.eventsCount = source.eventsCount();
      set$0 = (byte) 1;
    }

    /**
     * Accepts null and sets no flag, since id is optional for this type.
     */
    @Override
    public InvestigationDetails.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }

    @Override
    public InvestigationDetails.Builder archived(boolean archived) {
      this.archived = archived;
      set$0 |= (byte) 1;
      return this;
    }

    /**
     * Throws at once on null, so the null check for name in build() only catches a name that was
     * never set.
     */
    @Override
    public InvestigationDetails.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }

    @Override
    public InvestigationDetails.Builder priority(@Nullable Integer priority) {
      this.priority = priority;
      return this;
    }

    @Override
    public InvestigationDetails.Builder status(@Nullable String status) {
      this.status = status;
      return this;
    }

    @Override
    public InvestigationDetails.Builder assignedTo(@Nullable String assignedTo) {
      this.assignedTo = assignedTo;
      return this;
    }

    /**
     * Both timestamps are required; the nullable summaryUpdatedAt setter below has no such check.
     */
    @Override
    public InvestigationDetails.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }

    @Override
    public InvestigationDetails.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }

    @Override
    public InvestigationDetails.Builder searches(List<ViewDetails> searches) {
      if (searches == null) {
        throw new NullPointerException("Null searches");
      }
      this.searches = searches;
      return this;
    }

    @Override
    public InvestigationDetails.Builder dashboards(List<ViewDetails> dashboards) {
      if (dashboards == null) {
        throw new NullPointerException("Null dashboards");
      }
      this.dashboards = dashboards;
      return this;
    }

    @Override
    public InvestigationDetails.Builder events(List<EventDto> events) {
      if (events == null) {
        throw new NullPointerException("Null events");
      }
      this.events = events;
      return this;
    }

    @Override
    public InvestigationDetails.Builder logs(Set<EvidenceLog> logs) {
      if (logs == null) {
        throw new NullPointerException("Null logs");
      }
      this.logs = logs;
      return this;
    }

    @Override
    public InvestigationDetails.Builder notes(List<NoteDetails> notes) {
      if (notes == null) {
        throw new NullPointerException("Null notes");
      }
      this.notes = notes;
      return this;
    }

    @Override
    public InvestigationDetails.Builder associatedAssets(List<AssetResponse> associatedAssets) {
      if (associatedAssets == null) {
        throw new NullPointerException("Null associatedAssets");
      }
      this.associatedAssets = associatedAssets;
      return this;
    }

    @Override
    public InvestigationDetails.Builder summary(@Nullable String summary) {
      this.summary = summary;
      return this;
    }

    @Override
    public InvestigationDetails.Builder summaryUpdatedAt(@Nullable DateTime summaryUpdatedAt) {
      this.summaryUpdatedAt = summaryUpdatedAt;
      return this;
    }

    @Override
    public InvestigationDetails.Builder logsCount(@Nullable Integer logsCount) {
      this.logsCount = logsCount;
      return this;
    }

    @Override
    public InvestigationDetails.Builder eventsCount(@Nullable Integer eventsCount) {
      this.eventsCount = eventsCount;
      return this;
    }

    /**
     * Fails if any required property is unset, and nullable properties never block the build. For
     * example, a builder with only name set throws "Missing required properties: archived
     * createdAt updatedAt searches dashboards events logs notes associatedAssets".
     */
    @Override
    public InvestigationDetails build() {
      // Because only bit 0 is ever set, set$0 != 1 is the same as archived not having been set.
      if (set$0 != 1
          || this.name == null
          || this.createdAt == null
          || this.updatedAt == null
          || this.searches == null
          || this.dashboards == null
          || this.events == null
          || this.logs == null
          || this.notes == null
          || this.associatedAssets == null) {
        // Runs only on failure and checks each required property again, so the message lists all
        // missing ones rather than just the first.
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" archived");
        }
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.createdAt == null) {
          missing.append(" createdAt");
        }
        if (this.updatedAt == null) {
          missing.append(" updatedAt");
        }
        if (this.searches == null) {
          missing.append(" searches");
        }
        if (this.dashboards == null) {
          missing.append(" dashboards");
        }
        if (this.events == null) {
          missing.append(" events");
        }
        if (this.logs == null) {
          missing.append(" logs");
        }
        if (this.notes == null) {
          missing.append(" notes");
        }
        if (this.associatedAssets == null) {
          missing.append(" associatedAssets");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Passes values by position, so this order must match the constructor's parameter list
      // exactly; two neighbouring Lists of ViewDetails or two nullable Integers swapped would
      // still compile.
      return new AutoValue_InvestigationDetails(
          this.id,
          this.archived,
          this.name,
          this.priority,
          this.status,
          this.assignedTo,
          this.createdAt,
          this.updatedAt,
          this.searches,
          this.dashboards,
          this.events,
          this.logs,
          this.notes,
          this.associatedAssets,
          this.summary,
          this.summaryUpdatedAt,
          this.logsCount,
          this.eventsCount);
    }
  }

}
