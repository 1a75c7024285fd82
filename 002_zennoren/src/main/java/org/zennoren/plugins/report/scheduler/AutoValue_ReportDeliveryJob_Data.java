/*
 * Immutable ReportDeliveryJob.Data with a job type, an asset id, two Integer counters named
 * attempt and attemptLogging, and an optional render job id, written to JSON under snake_case
 * keys. The nested Builder is the only way to create it. Its setters reject null for the four
 * required values, renderJobId may be null, and autoBuild refuses to finish while any required
 * value is unset. toBuilder copies an instance back into a builder, so callers can change one
 * value and keep the rest.
 */
package org.zennoren.plugins.report.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_ReportDeliveryJob_Data extends ReportDeliveryJob.Data {

  private final String type;

  private final String assetId;

  /**
   * Boxed Integer, so equals and hashCode compare by value, not identity; two separately boxed
   * 1000s compare equal.
   */
  private final Integer attempt;

  private final Integer attemptLogging;

  /**
   * The only property allowed to be null, both here and in the builder.
   */
  @Nullable
  private final String renderJobId;

  private AutoValue_ReportDeliveryJob_Data(
      String type,
      String assetId,
      Integer attempt,
      Integer attemptLogging,
      @Nullable String renderJobId) {
    this.type = type;
    this.assetId = assetId;
    this.attempt = attempt;
    this.attemptLogging = attemptLogging;
    this.renderJobId = renderJobId;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("asset_id")
  @Override
  public String assetId() {
    return assetId;
  }

  @JsonProperty("attempt")
  @Override
  public Integer attempt() {
    return attempt;
  }

  @JsonProperty("attempt_logging")
  @Override
  public Integer attemptLogging() {
    return attemptLogging;
  }

  @JsonProperty("render_job_id")
  @Nullable
  @Override
  public String renderJobId() {
    return renderJobId;
  }

  @Override
  public String toString() {
    return "Data{"
        + "type=" + type + ", "
        + "assetId=" + assetId + ", "
        + "attempt=" + attempt + ", "
        + "attemptLogging=" + attemptLogging + ", "
        + "renderJobId=" + renderJobId
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportDeliveryJob.Data) {
      ReportDeliveryJob.Data that = (ReportDeliveryJob.Data) o;
      // renderJobId is compared null-safely; the other four are known non-null because the builder
      // checked them.
      return this.type.equals(that.type())
          && this.assetId.equals(that.assetId())
          && this.attempt.equals(that.attempt())
          && this.attemptLogging.equals(that.attemptLogging())
          && (this.renderJobId == null ? that.renderJobId() == null : this.renderJobId.equals(that.renderJobId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same multiply-then-xor scheme in the same field order as equals; a null renderJobId
    // contributes 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.assetId.hashCode();
    h$ *= 1000003;
    h$ ^= this.attempt.hashCode();
    h$ *= 1000003;
    h$ ^= this.attemptLogging.hashCode();
    h$ *= 1000003;
    h$ ^= (this.renderJobId == null) ? 0 : this.renderJobId.hashCode();
    return h$;
  }

  @Override
  public ReportDeliveryJob.Data.Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * All five fields start null; the required ones are checked only in autoBuild.
   */
  static final class Builder extends ReportDeliveryJob.Data.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String assetId;
    private @org.jspecify.annotations.Nullable Integer attempt;
    private @org.jspecify.annotations.Nullable Integer attemptLogging;
    private @org.jspecify.annotations.Nullable String renderJobId;
    Builder() {
    }
    /**
     * Copies all five values, including a null renderJobId, so the copy can be built without
     * further calls.
     */
    Builder(ReportDeliveryJob.Data source) {
      this.type = source.type();
      this.assetId = source.assetId();
      this.attempt = source.attempt();
      this.attemptLogging = source.attemptLogging();
      this.renderJobId = source.renderJobId();
    }
    @Override
    public ReportDeliveryJob.Data.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ReportDeliveryJob.Data.Builder assetId(String assetId) {
      if (assetId == null) {
        throw new NullPointerException("Null assetId");
      }
      this.assetId = assetId;
      return this;
    }
    @Override
    public ReportDeliveryJob.Data.Builder attempt(Integer attempt) {
      if (attempt == null) {
        throw new NullPointerException("Null attempt");
      }
      this.attempt = attempt;
      return this;
    }
    @Override
    public ReportDeliveryJob.Data.Builder attemptLogging(Integer attemptLogging) {
      if (attemptLogging == null) {
        throw new NullPointerException("Null attemptLogging");
      }
      this.attemptLogging = attemptLogging;
      return this;
    }
    @Override
    public ReportDeliveryJob.Data.Builder renderJobId(String renderJobId) {
      this.renderJobId = renderJobId;
      return this;
    }
    @Override
    ReportDeliveryJob.Data autoBuild() {
      // Every missing name is appended before throwing; for example, with only type and assetId
      // set the message is "Missing required properties: attempt attemptLogging".
      if (this.type == null
          || this.assetId == null
          || this.attempt == null
          || this.attemptLogging == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.assetId == null) {
          missing.append(" assetId");
        }
        if (this.attempt == null) {
          missing.append(" attempt");
        }
        if (this.attemptLogging == null) {
          missing.append(" attemptLogging");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // renderJobId is passed unchecked, so a built Data may still hold null there.
      return new AutoValue_ReportDeliveryJob_Data(
          this.type,
          this.assetId,
          this.attempt,
          this.attemptLogging,
          this.renderJobId);
    }
  }

}
