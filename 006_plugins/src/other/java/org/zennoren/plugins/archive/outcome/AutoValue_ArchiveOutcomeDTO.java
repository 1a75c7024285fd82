/*
 * Concrete immutable implementation of ArchiveOutcomeDTO that holds the six values in final
 * fields. Its Builder rejects null in each required setter and checks again in build, which names
 * every missing property in a single exception; id is the only property that may stay null.
 * equals, hashCode and toString cover all six values, and toBuilder copies an instance into a new
 * Builder so changed copies can be made.
 */
package org.zennoren.plugins.archive.outcome;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_ArchiveOutcomeDTO extends ArchiveOutcomeDTO {

  private final @Nullable String id;

  private final Outcome outcome;

  private final String indexName;

  private final DateTime archiveDate;

  private final String message;

  private final boolean activeError;

  /**
   * Private, so instances come only from Builder.build, which has already rejected null for every
   * field except id.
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

  @Id
  @ObjectId
  @Nullable
  @JsonProperty("id")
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
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveOutcomeDTO) {
      ArchiveOutcomeDTO that = (ArchiveOutcomeDTO) o;
      // Compares with any ArchiveOutcomeDTO through its accessors, not only with this class; only
      // id is compared null-safely, because the other fields cannot be null.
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
    // Mixes in each field in declaration order by multiplying the running value and XOR-ing that
    // field's hash, so objects that are equal get equal hashes; a null id contributes 0.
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
    // The copy starts with every property set, so build succeeds on it without further calls.
    return new AutoValue_ArchiveOutcomeDTO.Builder(this);
  }

  static final class Builder extends ArchiveOutcomeDTO.Builder {
    private String id;
    private Outcome outcome;
    private String indexName;
    private DateTime archiveDate;
    private String message;
    /**
     * Boxed Boolean, so an unset flag stays null, can be told apart from false and is reported as
     * missing by build.
     */
    private Boolean activeError;
    Builder() {
    }
    private Builder(ArchiveOutcomeDTO source) {
      this.id = source.id();
      this.outcome = source.outcome();
      this.indexName = source.indexName();
      this.archiveDate = source.archiveDate();
      this.message = source.message();
      this.activeError = source.activeError();
    }
    @Override
    public ArchiveOutcomeDTO.Builder id(String id) {
      // No null check here, because id is optional.
      this.id = id;
      return this;
    }
    @Override
    public ArchiveOutcomeDTO.Builder outcome(Outcome outcome) {
      // Required setters reject null at once with a NullPointerException that names the property.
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
      return this;
    }
    @Override
    public ArchiveOutcomeDTO build() {
      // Collects every unset required property before failing. Example: a builder given only
      // indexName throws "Missing required properties: outcome archiveDate message activeError".
      String missing = "";
      if (this.outcome == null) {
        missing += " outcome";
      }
      if (this.indexName == null) {
        missing += " indexName";
      }
      if (this.archiveDate == null) {
        missing += " archiveDate";
      }
      if (this.message == null) {
        missing += " message";
      }
      if (this.activeError == null) {
        missing += " activeError";
      }
      if (!missing.isEmpty()) {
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
