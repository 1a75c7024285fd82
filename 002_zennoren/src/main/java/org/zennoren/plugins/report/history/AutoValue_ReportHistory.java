/*
 * Immutable value holding one history record of a report: its id, report id, status, generation
 * time, an optional absolute time range, a list of attempts and an optional set of recipients.
 * Instances are made only through the nested Builder, whose setters reject null and whose build()
 * checks that the five required fields are set before calling the private constructor. timeRange
 * and recipients default to Optional.empty() when never set. Getters carry the Jackson property
 * names from ReportHistory's constants. toBuilder() copies every field into a new Builder, so a
 * changed copy can be built while the original stays as it was.
 */
package org.zennoren.plugins.report.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_ReportHistory extends ReportHistory {

  private final String id;

  private final String reportId;

  private final ReportStatus status;

  private final ZonedDateTime generatedAt;

  private final Optional<AbsoluteRange> timeRange;

  private final List<ReportAttempt> attempts;

  private final Optional<Set<String>> recipients;

  /**
   * Does no null checks of its own; it relies on build() having checked the required fields, and
   * on the two Optionals never being null because the Builder starts them empty and rejects null
   * for them.
   */
  private AutoValue_ReportHistory(
      String id,
      String reportId,
      ReportStatus status,
      ZonedDateTime generatedAt,
      Optional<AbsoluteRange> timeRange,
      List<ReportAttempt> attempts,
      Optional<Set<String>> recipients) {
    this.id = id;
    this.reportId = reportId;
    this.status = status;
    this.generatedAt = generatedAt;
    this.timeRange = timeRange;
    this.attempts = attempts;
    this.recipients = recipients;
  }

  @JsonProperty(ReportHistory.FIELD_ID)
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(ReportHistory.FIELD_REPORT_ID)
  @Override
  public String reportId() {
    return reportId;
  }

  @JsonProperty(ReportHistory.FIELD_STATUS)
  @Override
  public ReportStatus status() {
    return status;
  }

  @JsonProperty(ReportHistory.FIELD_GENERATED_AT)
  @Override
  public ZonedDateTime generatedAt() {
    return generatedAt;
  }

  @JsonProperty(ReportHistory.FIELD_TIMERANGE)
  @Override
  public Optional<AbsoluteRange> timeRange() {
    return timeRange;
  }

  @JsonProperty(ReportHistory.FIELD_ATTEMPTS)
  @Override
  public List<ReportAttempt> attempts() {
    // Returns the same list reference the Builder received; nothing in this class copies it or
    // wraps it.
    return attempts;
  }

  @JsonProperty(ReportHistory.FIELD_RECIPIENTS)
  @Override
  public Optional<Set<String>> recipients() {
    return recipients;
  }

  @Override
  public String toString() {
    return "ReportHistory{"
        + "id=" + id + ", "
        + "reportId=" + reportId + ", "
        + "status=" + status + ", "
        + "generatedAt=" + generatedAt + ", "
        + "timeRange=" + timeRange + ", "
        + "attempts=" + attempts + ", "
        + "recipients=" + recipients
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ReportHistory, not only this class, and reads the other side through its
    // accessors. Every field is non-null after build(), so calling equals on this side cannot
    // throw.
    if (o instanceof ReportHistory) {
      ReportHistory that = (ReportHistory) o;
      return this.id.equals(that.id())
          && this.reportId.equals(that.reportId())
          && this.status.equals(that.status())
          && this.generatedAt.equals(that.generatedAt())
          && this.timeRange.equals(that.timeRange())
          && this.attempts.equals(that.attempts())
          && this.recipients.equals(that.recipients());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each field in the same order as equals, multiply by 1000003 and then XOR in that field's
    // hash. After the first step h$ is 1000003 ^ id.hashCode(). The int overflows and wraps
    // without error, and equal objects still give equal results.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= reportId.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= generatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= timeRange.hashCode();
    h$ *= 1000003;
    h$ ^= attempts.hashCode();
    h$ *= 1000003;
    h$ ^= recipients.hashCode();
    return h$;
  }

  @Override
  ReportHistory.Builder toBuilder() {
    return new AutoValue_ReportHistory.Builder(this);
  }

  /**
   * Mutable and filled one setter at a time. Every field starts null except timeRange and
   * recipients, which start empty, so those two may be left unset.
   */
  static final class Builder extends ReportHistory.Builder {
    private String id;
    private String reportId;
    private ReportStatus status;
    private ZonedDateTime generatedAt;
    private Optional<AbsoluteRange> timeRange = Optional.empty();
    private List<ReportAttempt> attempts;
    private Optional<Set<String>> recipients = Optional.empty();

    Builder() {
    }

    /**
     * Used by toBuilder(). It copies the references, so the attempts list is shared between the
     * source and any record built from this Builder.
     */
    private Builder(ReportHistory source) {
      this.id = source.id();
      this.reportId = source.reportId();
      this.status = source.status();
      this.generatedAt = source.generatedAt();
      this.timeRange = source.timeRange();
      this.attempts = source.attempts();
      this.recipients = source.recipients();
    }

    @Override
    public ReportHistory.Builder id(String id) {
      // Fails at the setter rather than at build(), so the stack trace points to the caller that
      // passed null.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }

    @Override
    public ReportHistory.Builder reportId(String reportId) {
      if (reportId == null) {
        throw new NullPointerException("Null reportId");
      }
      this.reportId = reportId;
      return this;
    }

    @Override
    public ReportHistory.Builder status(ReportStatus status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }

    @Override
    public ReportHistory.Builder generatedAt(ZonedDateTime generatedAt) {
      if (generatedAt == null) {
        throw new NullPointerException("Null generatedAt");
      }
      this.generatedAt = generatedAt;
      return this;
    }

    @Override
    public ReportHistory.Builder timeRange(Optional<AbsoluteRange> timeRange) {
      if (timeRange == null) {
        throw new NullPointerException("Null timeRange");
      }
      this.timeRange = timeRange;
      return this;
    }

    @Override
    public ReportHistory.Builder attempts(List<ReportAttempt> attempts) {
      if (attempts == null) {
        throw new NullPointerException("Null attempts");
      }
      this.attempts = attempts;
      return this;
    }

    @Override
    public ReportHistory.Builder recipients(Optional<Set<String>> recipients) {
      if (recipients == null) {
        throw new NullPointerException("Null recipients");
      }
      this.recipients = recipients;
      return this;
    }

    @Override
    public ReportHistory build() {
      // Collects the name of every missing required field before throwing, not just the first. If
      // only status and attempts are unset, the message is "Missing required properties: status
      // attempts".
      if (this.id == null
          || this.reportId == null
          || this.status == null
          || this.generatedAt == null
          || this.attempts == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.reportId == null) {
          missing.append(" reportId");
        }
        if (this.status == null) {
          missing.append(" status");
        }
        if (this.generatedAt == null) {
          missing.append(" generatedAt");
        }
        if (this.attempts == null) {
          missing.append(" attempts");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ReportHistory(
          this.id,
          this.reportId,
          this.status,
          this.generatedAt,
          this.timeRange,
          this.attempts,
          this.recipients);
    }
  }
}
