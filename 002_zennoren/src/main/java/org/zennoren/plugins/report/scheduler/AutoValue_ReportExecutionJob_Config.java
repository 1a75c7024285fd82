/*
 * Immutable value type holding a job config's type and report id. It is built only through the
 * nested Builder, whose autoBuild checks that both values are set before calling the private
 * constructor. Jackson serializes it through the annotated accessors. toBuilder copies the current
 * values into a new Builder, so a changed copy can be made without altering this one.
 */
package org.zennoren.plugins.report.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

final class AutoValue_ReportExecutionJob_Config extends ReportExecutionJob.Config {

  private final String type;

  @NotBlank
  private final String reportId;

  private AutoValue_ReportExecutionJob_Config(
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

  @JsonProperty(ReportExecutionJob.Config.FIELD_REPORT_ID)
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
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ReportExecutionJob.Config, not only this class, and compares through the
    // accessors, so another implementation holding the same values counts as equal.
    if (o instanceof ReportExecutionJob.Config) {
      ReportExecutionJob.Config that = (ReportExecutionJob.Config) o;
      return this.type.equals(that.type())
          && this.reportId.equals(that.reportId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Yields (((1 * 1000003) ^ type.hashCode()) * 1000003) ^ reportId.hashCode(), with int
    // multiplication wrapping on overflow; the same fields feed equals, so equal configs hash
    // alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= reportId.hashCode();
    return h$;
  }

  @Override
  public ReportExecutionJob.Config.Builder toBuilder() {
    return new AutoValue_ReportExecutionJob_Config.Builder(this);
  }

  static final class Builder extends ReportExecutionJob.Config.Builder {
    private String type;
    @NotBlank
    private String reportId;
    Builder() {
    }
    private Builder(ReportExecutionJob.Config source) {
      this.type = source.type();
      this.reportId = source.reportId();
    }
    @Override
    public ReportExecutionJob.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ReportExecutionJob.Config.Builder reportId(String reportId) {
      if (reportId == null) {
        throw new NullPointerException("Null reportId");
      }
      this.reportId = reportId;
      return this;
    }
    @Override
    ReportExecutionJob.Config autoBuild() {
      // Every unset property is collected before throwing, so one exception names them all, e.g.
      // "Missing required properties: type reportId" when neither was set.
      String missing = "";
      if (type == null) {
        missing += " type";
      }
      if (reportId == null) {
        missing += " reportId";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ReportExecutionJob_Config(
          this.type,
          this.reportId);
    }
  }

}
