/*
 * Immutable ReportDeliveryJob.Config holding a job type and a report id, written to JSON as "type"
 * and "delivery_report_id". Instances come only from the nested Builder. Its setters reject nulls,
 * and it refuses to build until both values are set. Equality and hashing cover both values.
 */
package org.zennoren.plugins.report.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import org.jspecify.annotations.Nullable;

final class AutoValue_ReportDeliveryJob_Config extends ReportDeliveryJob.Config {

  private final String type;

  @NotBlank
  private final String reportId;

  private AutoValue_ReportDeliveryJob_Config(
      String type,
      @NotBlank String reportId) {
    this.type = type;
    this.reportId = reportId;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("delivery_report_id")
  @NotBlank
  @Override
  public String reportId() {
    return reportId;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "reportId=" + reportId
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Config implementation and compares through its accessors rather than its fields.
    if (o instanceof ReportDeliveryJob.Config) {
      ReportDeliveryJob.Config that = (ReportDeliveryJob.Config) o;
      return this.type.equals(that.type())
          && this.reportId.equals(that.reportId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply-then-xor over type then reportId, the same fields equals compares, so equal configs
    // hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.reportId.hashCode();
    return h$;
  }

  @Override
  public ReportDeliveryJob.Config.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends ReportDeliveryJob.Config.Builder {
    private @Nullable String type;
    @NotBlank private @Nullable String reportId;
    Builder() {
    }
    /**
     * Copies both values, so the copy can be built at once and only changed values need setting.
     */
    Builder(ReportDeliveryJob.Config source) {
      this.type = source.type();
      this.reportId = source.reportId();
    }
    @Override
    public ReportDeliveryJob.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ReportDeliveryJob.Config.Builder reportId(String reportId) {
      if (reportId == null) {
        throw new NullPointerException("Null reportId");
      }
      this.reportId = reportId;
      return this;
    }
    @Override
    ReportDeliveryJob.Config autoBuild() {
      // Collects every missing name before throwing; with neither value set the message is
      // "Missing required properties: type reportId".
      if (this.type == null || this.reportId == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.reportId == null) {
          missing.append(" reportId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ReportDeliveryJob_Config(
          this.type,
          this.reportId);
    }
  }

}
