/*
 * Immutable Investigation value whose accessors carry the JSON property names used for
 * serialization, with the id also marked as the MongoJack object id. Builder.build checks that the
 * required properties are present and then calls the private constructor; toBuilder starts a
 * builder prefilled from an existing value. Equality and hash code cover all sixteen properties,
 * and equals accepts any Investigation, comparing through its accessors.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_Investigation extends Investigation {

  /**
   * May be null; equals and hashCode treat null as a value of its own.
   */
  private final @Nullable String id;

  /**
   * Primitive, so the builder tracks separately whether it was given.
   */
  private final boolean archived;

  private final String name;

  /**
   * priority, status, assignedTo, summary and summaryUpdatedAt may be null; the builder stores
   * them without checks.
   */
  private final @Nullable Integer priority;

  private final @Nullable String status;

  private final @Nullable String assignedTo;

  /**
   * Required, like name, updatedAt and every collection; the builder rejects null for them.
   */
  private final DateTime createdAt;

  private final DateTime updatedAt;

  private final Set<String> searches;

  private final Set<String> dashboards;

  private final Set<String> events;

  /**
   * Collections are kept by reference; the constructor makes no copies.
   */
  private final Set<EvidenceLog> logs;

  private final List<Note> notes;

  private final Set<String> recordedMetrics;

  private final @Nullable String summary;

  private final @Nullable DateTime summaryUpdatedAt;

  /**
   * Takes values already checked by Builder.build and does no null checks itself.
   */
  private AutoValue_Investigation(
      @Nullable String id,
      boolean archived,
      String name,
      @Nullable Integer priority,
      @Nullable String status,
      @Nullable String assignedTo,
      DateTime createdAt,
      DateTime updatedAt,
      Set<String> searches,
      Set<String> dashboards,
      Set<String> events,
      Set<EvidenceLog> logs,
      List<Note> notes,
      Set<String> recordedMetrics,
      @Nullable String summary,
      @Nullable DateTime summaryUpdatedAt) {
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
    this.recordedMetrics = recordedMetrics;
    this.summary = summary;
    this.summaryUpdatedAt = summaryUpdatedAt;
  }

  /**
   * Serialized as "id" and marked as the MongoJack id stored as an ObjectId; may be null.
   */
  @JsonProperty(value = "id")
  @Override
  @Nullable @Id @ObjectId public String id() {
    return id;
  }

  @JsonProperty(value = "archived")
  @Override
  public boolean archived() {
    return archived;
  }

  @JsonProperty(value = "name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty(value = "priority")
  @Override
  @Nullable public Integer priority() {
    return priority;
  }

  @JsonProperty(value = "status")
  @Override
  @Nullable public String status() {
    return status;
  }

  @JsonProperty(value = "assigned_to")
  @Override
  @Nullable public String assignedTo() {
    return assignedTo;
  }

  @JsonProperty(value = "created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty(value = "updated_at")
  @Override
  public DateTime updatedAt() {
    return updatedAt;
  }

  @JsonProperty(value = "searches")
  @Override
  public Set<String> searches() {
    return searches;
  }

  @JsonProperty(value = "dashboards")
  @Override
  public Set<String> dashboards() {
    return dashboards;
  }

  @JsonProperty(value = "events")
  @Override
  public Set<String> events() {
    return events;
  }

  @JsonProperty(value = "logs")
  @Override
  public Set<EvidenceLog> logs() {
    return logs;
  }

  @JsonProperty(value = "notes")
  @Override
  public List<Note> notes() {
    return notes;
  }

  @JsonProperty(value = "recorded_metrics")
  @Override
  public Set<String> recordedMetrics() {
    return recordedMetrics;
  }

  @JsonProperty(value = "summary")
  @Override
  @Nullable public String summary() {
    return summary;
  }

  @JsonProperty(value = "summary_updated_at")
  @Override
  @Nullable public DateTime summaryUpdatedAt() {
    return summaryUpdatedAt;
  }

  /**
   * Lists every property, including the full searches, events, logs and notes collections.
   */
  @Override
  public String toString() {
    return "Investigation{"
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
         + "recordedMetrics=" + recordedMetrics + ", "
         + "summary=" + summary + ", "
         + "summaryUpdatedAt=" + summaryUpdatedAt
        + "}";
  }

  /**
   * Matches any Investigation, not only this class, comparing through accessors. Nullable
   * properties compare equal when both are null, and collections use their own equals, so set
   * order does not matter while note order does.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Investigation that) {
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
           && this.recordedMetrics.equals(that.recordedMetrics())
           && (this.summary == null ? that.summary() == null : this.summary.equals(that.summary()))
           && (this.summaryUpdatedAt == null ? that.summaryUpdatedAt() == null : this.summaryUpdatedAt.equals(that.summaryUpdatedAt()));
    }
    return false;
  }

  /**
   * Folds each property in declaration order: multiply the running value by 1000003, then XOR the
   * property's hash, using 0 for null and 1231 or 1237 for archived true or false. It covers the
   * same properties that equals compares.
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
    h$ ^= recordedMetrics.hashCode();
    h$ *= 1000003;
    h$ ^= (summary == null) ? 0 : summary.hashCode();
    h$ *= 1000003;
    h$ ^= (summaryUpdatedAt == null) ? 0 : summaryUpdatedAt.hashCode();
    return h$;
  }

  /**
   * Returns a builder prefilled with this value's properties; changing it leaves this value
   * untouched, and build makes a new one.
   */
  @Override
  public Investigation.Builder toBuilder() {
    return new AutoValue_Investigation.Builder(this);
  }

  /**
   * Mutable builder: setters store values and return this, setters for required references reject
   * null, and build does a final presence check.
   */
  static final class Builder extends Investigation.Builder {
    private String id;
    private boolean archived;
    /**
     * Required references start null in a new builder, and build reads null as missing.
     */
    private @org.jspecify.annotations.Nullable String name;
    private Integer priority;
    private String status;
    private String assignedTo;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    private @org.jspecify.annotations.Nullable DateTime updatedAt;
    private @org.jspecify.annotations.Nullable Set<String> searches;
    private @org.jspecify.annotations.Nullable Set<String> dashboards;
    private @org.jspecify.annotations.Nullable Set<String> events;
    private @org.jspecify.annotations.Nullable Set<EvidenceLog> logs;
    private @org.jspecify.annotations.Nullable List<Note> notes;
    private @org.jspecify.annotations.Nullable Set<String> recordedMetrics;
    private String summary;
    private DateTime summaryUpdatedAt;
    /**
     * Low bit is 1 once archived has been given, by its setter or by copying a source; a primitive
     * boolean cannot show absence as null.
     */
    private byte set$0;
    /**
     * Empty builder: every property starts absent, so build fails until archived, name, createdAt,
     * updatedAt and all six collections are set.
     */
    Builder() {
    }
    /**
     * Copies every property from the source and marks archived as given, so build succeeds at once
     * for a source that holds all required values.
     */
    Builder(Investigation source) {
      this.id = source.id();
      this.archived = source.archived();
      this.name = source.name();
      this.priority = source.priority();
      this.status = source.status();
      this.assignedTo = source.assignedTo();
      this.createdAt = source.createdAt();
      this.updatedAt = source.updatedAt();
      // Sets and the notes list are taken from the source as they are, so the new value shares
      // them with the source.
      this.searches = source.searches();
      this.dashboards = source.dashboards();
      this.events = source.events();
      this.logs = source.logs();
      this.notes = source.notes();
      this.recordedMetrics = source.recordedMetrics();
      this.summary = source.summary();
      this.summaryUpdatedAt = source.summaryUpdatedAt();
      set$0 = (byte) 1;
    }
    @Override
    public Investigation.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public Investigation.Builder archived(boolean archived) {
      this.archived = archived;
      set$0 |= (byte) 1;
      return this;
    }
    /**
     * Required properties reject null at once with a NullPointerException naming the property,
     * e.g. "Null name".
     */
    @Override
    public Investigation.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public Investigation.Builder priority(Integer priority) {
      this.priority = priority;
      return this;
    }
    @Override
    public Investigation.Builder status(String status) {
      this.status = status;
      return this;
    }
    @Override
    public Investigation.Builder assignedTo(String assignedTo) {
      this.assignedTo = assignedTo;
      return this;
    }
    @Override
    public Investigation.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public Investigation.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }
    @Override
    public Investigation.Builder searches(Set<String> searches) {
      if (searches == null) {
        throw new NullPointerException("Null searches");
      }
      this.searches = searches;
      return this;
    }
    @Override
    public Investigation.Builder dashboards(Set<String> dashboards) {
      if (dashboards == null) {
        throw new NullPointerException("Null dashboards");
      }
      this.dashboards = dashboards;
      return this;
    }
    @Override
    public Investigation.Builder events(Set<String> events) {
      if (events == null) {
        throw new NullPointerException("Null events");
      }
      this.events = events;
      return this;
    }
    @Override
    public Investigation.Builder logs(Set<EvidenceLog> logs) {
      if (logs == null) {
        throw new NullPointerException("Null logs");
      }
      this.logs = logs;
      return this;
    }
    @Override
    public Investigation.Builder notes(List<Note> notes) {
      if (notes == null) {
        throw new NullPointerException("Null notes");
      }
      this.notes = notes;
      return this;
    }
    @Override
    public Investigation.Builder recordedMetrics(Set<String> recordedMetrics) {
      if (recordedMetrics == null) {
        throw new NullPointerException("Null recordedMetrics");
      }
      this.recordedMetrics = recordedMetrics;
      return this;
    }
    /**
     * summary and summaryUpdatedAt are set independently; nothing here keeps them in step.
     */
    @Override
    public Investigation.Builder summary(String summary) {
      this.summary = summary;
      return this;
    }
    @Override
    public Investigation.Builder summaryUpdatedAt(DateTime summaryUpdatedAt) {
      this.summaryUpdatedAt = summaryUpdatedAt;
      return this;
    }
    @Override
    public Investigation build() {
      // set$0 != 1 is true when archived was never given; the other checks cover required
      // references. Example: a new builder with only name and archived set throws
      // IllegalStateException with "Missing required properties: createdAt updatedAt searches
      // dashboards events logs notes recordedMetrics".
      if (set$0 != 1
          || this.name == null
          || this.createdAt == null
          || this.updatedAt == null
          || this.searches == null
          || this.dashboards == null
          || this.events == null
          || this.logs == null
          || this.notes == null
          || this.recordedMetrics == null) {
        StringBuilder missing = new StringBuilder();
        // Each missing property is appended with a leading space, in declaration order, so the
        // message lists all of them rather than only the first.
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
        if (this.recordedMetrics == null) {
          missing.append(" recordedMetrics");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Passes the stored values, including any nulls for optional properties, to the private
      // constructor.
      return new AutoValue_Investigation(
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
          this.recordedMetrics,
          this.summary,
          this.summaryUpdatedAt);
    }
  }

}
