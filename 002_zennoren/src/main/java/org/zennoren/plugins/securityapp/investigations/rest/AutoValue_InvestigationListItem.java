/*
 * Holds a compact, immutable summary row of an investigation for list responses. It carries the
 * same scalar fields as InvestigationDetails, plus a single EvidenceCounts value where the details
 * carry the evidence collections. Instances come only from the nested Builder, which has no copy
 * constructor here, so every instance is built field by field. build() checks the required
 * properties and uses a flag bit for the primitive archived. equals and hashCode cover all nine
 * fields.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_InvestigationListItem extends InvestigationListItem {

  /**
   * Required and non-null here, unlike in InvestigationDetails, so equals and hashCode call id
   * directly without a null guard.
   */
  private final String id;

  private final boolean archived;

  private final String name;

  private final @Nullable Integer priority;

  private final @Nullable String status;

  private final @Nullable String assignedTo;

  private final DateTime createdAt;

  private final DateTime updatedAt;

  private final EvidenceCounts evidenceCounts;

  /**
   * Keeps references as given; the non-null guarantees for id, name, the timestamps and
   * evidenceCounts come from the Builder.
   */
  private AutoValue_InvestigationListItem(
      String id,
      boolean archived,
      String name,
      @Nullable Integer priority,
      @Nullable String status,
      @Nullable String assignedTo,
      DateTime createdAt,
      DateTime updatedAt,
      EvidenceCounts evidenceCounts) {
    this.id = id;
    this.archived = archived;
    this.name = name;
    this.priority = priority;
    this.status = status;
    this.assignedTo = assignedTo;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.evidenceCounts = evidenceCounts;
  }

  /**
   * The mongojack annotations mark id as the document key stored as an ObjectId, serialized as
   * "id".
   */
  @Id
  @ObjectId
  @JsonProperty("id")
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

  /**
   * Serialized as "evidence_counts"; the list row carries this nested value where the details
   * carry the evidence itself.
   */
  @JsonProperty("evidence_counts")
  @Override
  public EvidenceCounts evidenceCounts() {
    return evidenceCounts;
  }

  @Override
  public String toString() {
    return "InvestigationListItem{"
        + "id=" + id + ", "
        + "archived=" + archived + ", "
        + "name=" + name + ", "
        + "priority=" + priority + ", "
        + "status=" + status + ", "
        + "assignedTo=" + assignedTo + ", "
        + "createdAt=" + createdAt + ", "
        + "updatedAt=" + updatedAt + ", "
        + "evidenceCounts=" + evidenceCounts
        + "}";
  }

  /**
   * Matches any InvestigationListItem through its accessors. Only priority, status and assignedTo
   * need null-safe comparison, since build() guarantees the rest are non-null.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InvestigationListItem) {
      InvestigationListItem that = (InvestigationListItem) o;
      return this.id.equals(that.id())
          && this.archived == that.archived()
          && this.name.equals(that.name())
          && (this.priority == null ? that.priority() == null : this.priority.equals(that.priority()))
          && (this.status == null ? that.status() == null : this.status.equals(that.status()))
          && (this.assignedTo == null ? that.assignedTo() == null : this.assignedTo.equals(that.assignedTo()))
          && this.createdAt.equals(that.createdAt())
          && this.updatedAt.equals(that.updatedAt())
          && this.evidenceCounts.equals(that.evidenceCounts());
    }
    return false;
  }

  /**
   * Uses the same multiply-by-1000003-then-XOR step per field as InvestigationDetails. Here id is
   * hashed without a null check; for example, h$ becomes 1000003 XOR id.hashCode() after the first
   * field.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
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
    h$ ^= evidenceCounts.hashCode();
    return h$;
  }

  /**
   * Mutable builder that is only ever started empty; required references stay null until set,
   * which build() treats as missing.
   */
  static final class Builder extends InvestigationListItem.Builder {
    private @org.jspecify.annotations.Nullable String id;
    private boolean archived;
    private @org.jspecify.annotations.Nullable String name;
    private @Nullable Integer priority;
    private @Nullable String status;
    private @Nullable String assignedTo;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    private @org.jspecify.annotations.Nullable DateTime updatedAt;
    private @org.jspecify.annotations.Nullable EvidenceCounts evidenceCounts;
    /**
     * Bit 0 records that archived was set, since a boolean field cannot tell an explicit false
     * apart from its default.
     */
    private byte set$0;

    /**
     * Unlike the details builder, id is required here, so a null is rejected immediately with a
     * NullPointerException.
     */
    @Override
    public InvestigationListItem.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }

    @Override
    public InvestigationListItem.Builder archived(boolean archived) {
      this.archived = archived;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public InvestigationListItem.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }

    @Override
    public InvestigationListItem.Builder priority(@Nullable Integer priority) {
      this.priority = priority;
      return this;
    }

    @Override
    public InvestigationListItem.Builder status(@Nullable String status) {
      this.status = status;
      return this;
    }

    @Override
    public InvestigationListItem.Builder assignedTo(@Nullable String assignedTo) {
      this.assignedTo = assignedTo;
      return this;
    }

    @Override
    public InvestigationListItem.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }

    @Override
    public InvestigationListItem.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }

    /**
     * evidenceCounts is required; passing null fails here rather than later in build().
     */
    @Override
    public InvestigationListItem.Builder evidenceCounts(EvidenceCounts evidenceCounts) {
      if (evidenceCounts == null) {
        throw new NullPointerException("Null evidenceCounts");
      }
      this.evidenceCounts = evidenceCounts;
      return this;
    }

    /**
     * Lists the missing names in declaration order, so an empty builder throws "Missing required
     * properties: id archived name createdAt updatedAt evidenceCounts".
     */
    @Override
    public InvestigationListItem build() {
      if (set$0 != 1
          || this.id == null
          || this.name == null
          || this.createdAt == null
          || this.updatedAt == null
          || this.evidenceCounts == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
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
        if (this.evidenceCounts == null) {
          missing.append(" evidenceCounts");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments go in by position and must follow the constructor's parameter order; swapping
      // status and assignedTo would still compile.
      return new AutoValue_InvestigationListItem(
          this.id,
          this.archived,
          this.name,
          this.priority,
          this.status,
          this.assignedTo,
          this.createdAt,
          this.updatedAt,
          this.evidenceCounts);
    }
  }

}
