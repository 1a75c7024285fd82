/*
 * Declares the report history summary used in REST responses. Jackson builds it through create and
 * writes it from the annotated accessors, while the concrete subclass supplies storage, null
 * checks and equality.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.report.history.ReportStatus;

@AutoValue
@JsonAutoDetect
public abstract class ReportHistorySummary {

  public static final String FIELD_ID = "id";
  public static final String FIELD_STATUS = "status";
  public static final String FIELD_MESSAGE = "message";
  /**
   * JSON names here are snake_case, so a body carrying generated_at and has_asset maps onto the
   * camel-case accessors generatedAt and hasAsset.
   */
  public static final String FIELD_GENERATED_AT = "generated_at";
  public static final String FIELD_HAS_ASSET = "has_asset";
  public static final String FIELD_RECIPIENTS = "recipients";

  @JsonProperty
  public abstract String id();

  @JsonProperty
  public abstract ReportStatus status();

  @JsonProperty
  public abstract Optional<String> message();

  @JsonProperty
  public abstract ZonedDateTime generatedAt();

  @JsonProperty
  public abstract boolean hasAsset();

  @JsonProperty
  public abstract List<String> recipients();

  /**
   * Passes every argument straight to the constructor, so any null reference argument ends in the
   * NullPointerException thrown there.
   */
  @JsonCreator
  public static ReportHistorySummary create(
      @JsonProperty(FIELD_ID) String id,
      @JsonProperty(FIELD_STATUS) ReportStatus status,
      @JsonProperty(FIELD_MESSAGE) Optional<String> message,
      @JsonProperty(FIELD_GENERATED_AT) ZonedDateTime generatedAt,
      @JsonProperty(FIELD_HAS_ASSET) boolean hasAsset,
      @JsonProperty(FIELD_RECIPIENTS) List<String> recipients) {
    return new AutoValue_ReportHistorySummary(id, status, message, generatedAt, hasAsset, recipients);
  }

}
