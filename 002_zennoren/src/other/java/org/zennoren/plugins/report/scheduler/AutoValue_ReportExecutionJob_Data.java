/*
 * Immutable value type pairing a job type with a report DTO, exposed to Jackson under "type" and
 * "report_dto". It is made through the nested Builder. autoBuild refuses to build until both
 * values are set, and each setter rejects null at once, so a built instance holds two non-null
 * fields. toBuilder copies both values into a fresh Builder for making changed copies.
 */
package org.zennoren.plugins.report.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ReportExecutionJob_Data extends ReportExecutionJob.Data {

  private final String type;

  private final ReportDto reportDto;

  private AutoValue_ReportExecutionJob_Data(
      String type,
      ReportDto reportDto) {
    this.type = type;
    this.reportDto = reportDto;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("report_dto")
  @Override
  public ReportDto reportDto() {
    return reportDto;
  }

  @Override
  public String toString() {
    return "Data{"
        + "type=" + type + ", "
        + "reportDto=" + reportDto
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportExecutionJob.Data) {
      ReportExecutionJob.Data that = (ReportExecutionJob.Data) o;
      // Compares against any ReportExecutionJob.Data through its accessors, so matching type and
      // reportDto are enough for equality, whatever the implementing class.
      return this.type.equals(that.type())
          && this.reportDto.equals(that.reportDto());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the field hashes as ((1000003 ^ type.hashCode()) * 1000003) ^ reportDto.hashCode(),
    // wrapping on int overflow; this is consistent with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= reportDto.hashCode();
    return h$;
  }

  @Override
  public ReportExecutionJob.Data.Builder toBuilder() {
    return new AutoValue_ReportExecutionJob_Data.Builder(this);
  }

  static final class Builder extends ReportExecutionJob.Data.Builder {
    private String type;
    private ReportDto reportDto;
    Builder() {
    }
    private Builder(ReportExecutionJob.Data source) {
      this.type = source.type();
      this.reportDto = source.reportDto();
    }
    @Override
    public ReportExecutionJob.Data.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ReportExecutionJob.Data.Builder reportDto(ReportDto reportDto) {
      if (reportDto == null) {
        throw new NullPointerException("Null reportDto");
      }
      this.reportDto = reportDto;
      return this;
    }
    @Override
    ReportExecutionJob.Data autoBuild() {
      // Every unset name is appended before throwing, so a builder with nothing set fails with
      // "Missing required properties: type reportDto".
      String missing = "";
      if (type == null) {
        missing += " type";
      }
      if (reportDto == null) {
        missing += " reportDto";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ReportExecutionJob_Data(
          this.type,
          this.reportDto);
    }
  }

}
