/*
 * Immutable value holding one report history summary, checked for nulls when built and written by
 * Jackson through the annotated accessors. ReportHistorySummary.create is the shown path that
 * builds it. equals, hashCode and toString all cover the same six fields in the same order, so
 * adding a field means updating all of them together.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.report.history.ReportStatus;

final class AutoValue_ReportHistorySummary extends ReportHistorySummary {

  private final String id;

  private final ReportStatus status;

  private final Optional<String> message;

  private final ZonedDateTime generatedAt;

  private final boolean hasAsset;

  private final List<String> recipients;

  /**
   * Every reference argument is rejected with a NullPointerException naming the field, so an
   * absent message must arrive as Optional.empty() rather than null; the recipients list is stored
   * as given.
   */
  AutoValue_ReportHistorySummary(
      String id,
      ReportStatus status,
      Optional<String> message,
      ZonedDateTime generatedAt,
      boolean hasAsset,
      List<String> recipients) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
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
    this.hasAsset = hasAsset;
    if (recipients == null) {
      throw new NullPointerException("Null recipients");
    }
    this.recipients = recipients;
  }

  @JsonProperty
  @Override
  public String id() {
    return id;
  }

  @JsonProperty
  @Override
  public ReportStatus status() {
    return status;
  }

  @JsonProperty
  @Override
  public Optional<String> message() {
    return message;
  }

  @JsonProperty
  @Override
  public ZonedDateTime generatedAt() {
    return generatedAt;
  }

  @JsonProperty
  @Override
  public boolean hasAsset() {
    return hasAsset;
  }

  @JsonProperty
  @Override
  public List<String> recipients() {
    return recipients;
  }

  @Override
  public String toString() {
    return "ReportHistorySummary{"
        + "id=" + id + ", "
        + "status=" + status + ", "
        + "message=" + message + ", "
        + "generatedAt=" + generatedAt + ", "
        + "hasAsset=" + hasAsset + ", "
        + "recipients=" + recipients
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportHistorySummary) {
      ReportHistorySummary that = (ReportHistorySummary) o;
      // Accepts any ReportHistorySummary, not only this class, and reads the other side through
      // its accessors; recipients compare by List.equals, so the same names in another order are
      // not equal.
      return this.id.equals(that.id())
          && this.status.equals(that.status())
          && this.message.equals(that.message())
          && this.generatedAt.equals(that.generatedAt())
          && this.hasAsset == that.hasAsset()
          && this.recipients.equals(that.recipients());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 before folding in each field with XOR, so field order affects the
    // result; the boolean contributes 1231 for true or 1237 for false, the same values
    // Boolean.hashCode uses.
    int h = 1;
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.status.hashCode();
    h *= 1000003;
    h ^= this.message.hashCode();
    h *= 1000003;
    h ^= this.generatedAt.hashCode();
    h *= 1000003;
    h ^= this.hasAsset ? 1231 : 1237;
    h *= 1000003;
    h ^= this.recipients.hashCode();
    return h;
  }

}
