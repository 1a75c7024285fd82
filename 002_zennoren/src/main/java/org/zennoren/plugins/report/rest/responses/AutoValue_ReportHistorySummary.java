/*
 * Immutable record of one report history entry: id, status, an optional message, generation time,
 * whether an asset exists, and an optional set of recipients. Every reference component must be
 * non-null. A missing message or missing recipients are shown by an empty Optional instead of
 * null. Jackson reads the six components through the annotated accessors, and equals and hashCode
 * compare all of them.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.report.history.ReportStatus;
import org.jspecify.annotations.Nullable;

final class AutoValue_ReportHistorySummary extends ReportHistorySummary {

  private final String id;

  private final ReportStatus status;

  private final Optional<String> message;

  private final ZonedDateTime generatedAt;

  private final boolean hasAsset;

  /**
   * An empty Optional and an Optional holding an empty set are distinct values here, and equals
   * treats them as different.
   */
  private final Optional<Set<String>> recipients;

  /**
   * hasAsset is a primitive, so it is assigned without a null check. Every other argument must be
   * non-null, or the constructor throws a NullPointerException naming it.
   */
  AutoValue_ReportHistorySummary(
      String id,
      ReportStatus status,
      Optional<String> message,
      ZonedDateTime generatedAt,
      boolean hasAsset,
      Optional<Set<String>> recipients) {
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
  public Optional<Set<String>> recipients() {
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
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportHistorySummary) {
      ReportHistorySummary that = (ReportHistorySummary) o;
      // ZonedDateTime.equals also compares the zone. The same instant recorded in two different
      // zones therefore makes two summaries unequal.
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
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= message.hashCode();
    h$ *= 1000003;
    h$ ^= generatedAt.hashCode();
    h$ *= 1000003;
    // A boolean hashes to 1231 when true and 1237 when false, the same values Boolean.hashCode
    // uses.
    h$ ^= hasAsset ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= recipients.hashCode();
    return h$;
  }

}
