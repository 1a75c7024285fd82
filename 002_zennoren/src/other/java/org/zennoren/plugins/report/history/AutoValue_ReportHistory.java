/*
 * Immutable value holding a report history record with five required fields, including a text
 * message, and no builder, time range, attempts or recipients. The package-private constructor
 * rejects null for each argument. Getters carry the Jackson names from ReportHistory's constants,
 * and id is mapped to the Mongo document key stored as an ObjectId. equals and hashCode cover all
 * five fields.
 */
package org.zennoren.plugins.report.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_ReportHistory extends ReportHistory {

  private final String id;

  private final String reportId;

  private final ReportStatus status;

  private final String message;

  private final ZonedDateTime generatedAt;

  /**
   * Checks arguments in declaration order and throws at the first null. If both id and status are
   * null, the exception names only id.
   */
  AutoValue_ReportHistory(
      String id,
      String reportId,
      ReportStatus status,
      String message,
      ZonedDateTime generatedAt) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (reportId == null) {
      throw new NullPointerException("Null reportId");
    }
    this.reportId = reportId;
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    if (message == null) {
      throw new NullPointerException("Null message");
    }
    this.message = message;
    if (generatedAt == null) {
      throw new NullPointerException("Null generatedAt");
    }
    this.generatedAt = generatedAt;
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

  @JsonProperty(ReportHistory.FIELD_MESSAGE)
  @Override
  public String message() {
    return message;
  }

  @JsonProperty(ReportHistory.FIELD_GENERATED_AT)
  @Override
  public ZonedDateTime generatedAt() {
    return generatedAt;
  }

  @Override
  public String toString() {
    return "ReportHistory{"
        + "id=" + id + ", "
        + "reportId=" + reportId + ", "
        + "status=" + status + ", "
        + "message=" + message + ", "
        + "generatedAt=" + generatedAt
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any ReportHistory can compare equal, read through its accessors. No field can be null, so
    // the equals calls cannot throw on this side.
    if (o instanceof ReportHistory) {
      ReportHistory that = (ReportHistory) o;
      return this.id.equals(that.id())
          && this.reportId.equals(that.reportId())
          && this.status.equals(that.status())
          && this.message.equals(that.message())
          && this.generatedAt.equals(that.generatedAt());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same multiply-by-1000003-then-XOR scheme over the five fields, in the order equals uses; int
    // overflow wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= reportId.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= message.hashCode();
    h$ *= 1000003;
    h$ ^= generatedAt.hashCode();
    return h$;
  }

}
