/*
 * Concrete immutable implementation of ArchiveOutcomeDTO, with a mutable Builder that fills it.
 * The Builder's setters reject null for every required reference property, a bit flag tracks
 * whether the primitive activeError was set, and build checks all of these before calling the
 * private constructor. equals and hashCode cover all six properties, and id is the only one
 * allowed to be null.
 */
package org.zennoren.plugins.archive.outcome;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_ArchiveOutcomeDTO extends ArchiveOutcomeDTO {

  @Nullable
  private final String id;

  private final Outcome outcome;

  private final String indexName;

  private final DateTime archiveDate;

  private final String message;

  private final boolean activeError;

  /**
   * Does no null checks of its own, because Builder.build has already rejected missing required
   * values and is the only caller.
   */
  private AutoValue_ArchiveOutcomeDTO(
      @Nullable String id,
      Outcome outcome,
      String indexName,
      DateTime archiveDate,
      String message,
      boolean activeError) {
    this.id = id;
    this.outcome = outcome;
    this.indexName = indexName;
    this.archiveDate = archiveDate;
    this.message = message;
    this.activeError = activeError;
  }

  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("outcome")
  @Override
  public Outcome outcome() {
    return outcome;
  }

  @JsonProperty("index_name")
  @Override
  public String indexName() {
    return indexName;
  }

  @JsonProperty("archive_date")
  @Override
  public DateTime archiveDate() {
    return archiveDate;
  }

  @JsonProperty("message")
  @Override
  public String message() {
    return message;
  }

  @JsonProperty("active_error")
  @Override
  public boolean activeError() {
    return activeError;
  }

  /**
   * Prints every property, so a null id appears as "id=null".
   */
  @Override
  public String toString() {
    return "ArchiveOutcomeDTO{"
        + "id=" + id + ", "
        + "outcome=" + outcome + ", "
        + "indexName=" + indexName + ", "
        + "archiveDate=" + archiveDate + ", "
        + "message=" + message + ", "
        + "activeError=" + activeError
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveOutcomeDTO) {
      ArchiveOutcomeDTO that = (ArchiveOutcomeDTO) o;
      // Reads the other object through its accessors, so any ArchiveOutcomeDTO subclass compares
      // correctly. Only id is compared null-safely, since build never lets the other reference
      // fields be null.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.outcome.equals(that.outcome())
          && this.indexName.equals(that.indexName())
          && this.archiveDate.equals(that.archiveDate())
          && this.message.equals(that.message())
          && this.activeError == that.activeError();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in one field, so the order of fields changes the
    // result. With a null id, the first two steps give 1 * 1000003 ^ 0 = 1000003. The boolean adds
    // 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= outcome.hashCode();
    h$ *= 1000003;
    h$ ^= indexName.hashCode();
    h$ *= 1000003;
    h$ ^= archiveDate.hashCode();
    h$ *= 1000003;
    h$ ^= message.hashCode();
    h$ *= 1000003;
    h$ ^= activeError ? 1231 : 1237;
    return h$;
  }

  @Override
  public ArchiveOutcomeDTO.Builder toBuilder() {
    return new AutoValue_ArchiveOutcomeDTO.Builder(this);
  }

  static final class Builder extends ArchiveOutcomeDTO.Builder {
    private String id;
    private @org.jspecify.annotations.Nullable Outcome outcome;
    private @org.jspecify.annotations.Nullable String indexName;
    private @org.jspecify.annotations.Nullable DateTime archiveDate;
    private @org.jspecify.annotations.Nullable String message;
    private boolean activeError;
    /**
     * Bit 0 records whether activeError was set, since a primitive boolean has no null to mark it
     * as unset.
     */
    private byte set$0;
    Builder() {
    }
    Builder(ArchiveOutcomeDTO source) {
      this.id = source.id();
      this.outcome = source.outcome();
      this.indexName = source.indexName();
      this.archiveDate = source.archiveDate();
      this.message = source.message();
      this.activeError = source.activeError();
      // A copy of an existing instance already has every property, including activeError, so the
      // flag starts set.
      set$0 = (byte) 1;
    }
    @Override
    public ArchiveOutcomeDTO.Builder id(String id) {
      // No null check here, because id is the one property allowed to be null.
      this.id = id;
      return this;
    }
    @Override
    public ArchiveOutcomeDTO.Builder outcome(Outcome outcome) {
      // Rejecting null here makes the failure point at the caller that passed it, rather than at
      // build.
      if (outcome == null) {
        throw new NullPointerException("Null outcome");
      }
      this.outcome = outcome;
      return this;
    }
    @Override
    public ArchiveOutcomeDTO.Builder indexName(String indexName) {
      if (indexName == null) {
        throw new NullPointerException("Null indexName");
      }
      this.indexName = indexName;
      return this;
    }
    @Override
    public ArchiveOutcomeDTO.Builder archiveDate(DateTime archiveDate) {
      if (archiveDate == null) {
        throw new NullPointerException("Null archiveDate");
      }
      this.archiveDate = archiveDate;
      return this;
    }
    @Override
    public ArchiveOutcomeDTO.Builder message(String message) {
      if (message == null) {
        throw new NullPointerException("Null message");
      }
      this.message = message;
      return this;
    }
    @Override
    public ArchiveOutcomeDTO.Builder activeError(boolean activeError) {
      this.activeError = activeError;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ArchiveOutcomeDTO build() {
      // All required properties are checked together so that one exception lists every gap. For
      // example, a builder given only outcome and indexName fails with "Missing required
      // properties: archiveDate message activeError".
      if (set$0 != 1
          || this.outcome == null
          || this.indexName == null
          || this.archiveDate == null
          || this.message == null) {
        StringBuilder missing = new StringBuilder();
        if (this.outcome == null) {
          missing.append(" outcome");
        }
        if (this.indexName == null) {
          missing.append(" indexName");
        }
        if (this.archiveDate == null) {
          missing.append(" archiveDate");
        }
        if (this.message == null) {
          missing.append(" message");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" activeError");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ArchiveOutcomeDTO(
          this.id,
          this.outcome,
          this.indexName,
          this.archiveDate,
          this.message,
          this.activeError);
    }
  }

}
