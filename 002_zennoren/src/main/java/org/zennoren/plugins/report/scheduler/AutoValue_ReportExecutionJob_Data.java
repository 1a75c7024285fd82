/*
 * Immutable value type carrying a report execution job's type, report DTO, attempt count, optional
 * job id and optional reference date. Instances come from the nested Builder, whose autoBuild
 * demands type, reportDto and attempt. The private constructor rejects null for every field except
 * jobId. Jackson reads it through the snake_case property names on the accessors. toBuilder seeds
 * a new Builder with the current values, so a copy with, say, a different attempt can be built.
 */
package org.zennoren.plugins.report.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Optional;
import org.joda.time.DateTime;
import jakarta.annotation.Nullable;

final class AutoValue_ReportExecutionJob_Data extends ReportExecutionJob.Data {

  private final String type;

  private final ReportDto reportDto;

  private final Integer attempt;

  @Nullable private final String jobId;

  /**
   * Never null: a missing date is held as Optional.empty(), which is what a builder leaves here
   * when referenceDate is never set.
   */
  private final Optional<DateTime> referenceDate;

  private AutoValue_ReportExecutionJob_Data(
      String type,
      ReportDto reportDto,
      Integer attempt,
      @Nullable String jobId,
      Optional<DateTime> referenceDate) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (reportDto == null) {
      throw new NullPointerException("Null reportDto");
    }
    this.reportDto = reportDto;
    if (attempt == null) {
      throw new NullPointerException("Null attempt");
    }
    this.attempt = attempt;
    // jobId is the only field allowed to stay null, matching its @Nullable accessor.
    this.jobId = jobId;
    if (referenceDate == null) {
      throw new NullPointerException("Null referenceDate");
    }
    this.referenceDate = referenceDate;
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

  @JsonProperty("attempt")
  @Override
  public Integer attempt() {
    return attempt;
  }

  @JsonProperty("report_job_id")
  @Nullable
  @Override
  public String jobId() {
    return jobId;
  }

  @JsonProperty("reference_date")
  @Override
  public Optional<DateTime> referenceDate() {
    return referenceDate;
  }

  @Override
  public String toString() {
    return "Data{"
        + "type=" + type + ", "
        + "reportDto=" + reportDto + ", "
        + "attempt=" + attempt + ", "
        + "jobId=" + jobId + ", "
        + "referenceDate=" + referenceDate
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportExecutionJob.Data) {
      ReportExecutionJob.Data that = (ReportExecutionJob.Data) o;
      return this.type.equals(that.type())
          && this.reportDto.equals(that.reportDto())
          && this.attempt.equals(that.attempt())
          && (this.jobId == null ? that.jobId() == null : this.jobId.equals(that.jobId()))
          && this.referenceDate.equals(that.referenceDate());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= reportDto.hashCode();
    h$ *= 1000003;
    h$ ^= attempt.hashCode();
    h$ *= 1000003;
    // A null jobId contributes 0, so the hash stays defined for data without a job id.
    h$ ^= (jobId == null) ? 0 : jobId.hashCode();
    h$ *= 1000003;
    h$ ^= referenceDate.hashCode();
    return h$;
  }

  @Override
  public ReportExecutionJob.Data.Builder toBuilder() {
    return new AutoValue_ReportExecutionJob_Data.Builder(this);
  }

  static final class Builder extends ReportExecutionJob.Data.Builder {
    private String type;
    private ReportDto reportDto;
    private Integer attempt;
    private String jobId;
    /**
     * Defaulting to empty lets autoBuild skip a check for this property; a build with no date set
     * yields Optional.empty().
     */
    private Optional<DateTime> referenceDate = Optional.empty();

    Builder() {
    }

    private Builder(ReportExecutionJob.Data source) {
      this.type = source.type();
      this.reportDto = source.reportDto();
      this.attempt = source.attempt();
      this.jobId = source.jobId();
      this.referenceDate = source.referenceDate();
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
    public ReportExecutionJob.Data.Builder attempt(Integer attempt) {
      if (attempt == null) {
        throw new NullPointerException("Null attempt");
      }
      this.attempt = attempt;
      return this;
    }

    @Override
    public ReportExecutionJob.Data.Builder jobId(@Nullable String jobId) {
      this.jobId = jobId;
      return this;
    }

    @Override
    public ReportExecutionJob.Data.Builder referenceDate(@Nullable DateTime referenceDate) {
      // A null date becomes Optional.empty() rather than being rejected, so callers can pass a
      // nullable value straight through.
      this.referenceDate = Optional.ofNullable(referenceDate);
      return this;
    }

    @Override
    ReportExecutionJob.Data autoBuild() {
      // The combined test runs first, and the message is built only on failure. It lists every
      // missing name, e.g. "Missing required properties: type attempt" when only reportDto was
      // set.
      if (this.type == null
          || this.reportDto == null
          || this.attempt == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.reportDto == null) {
          missing.append(" reportDto");
        }
        if (this.attempt == null) {
          missing.append(" attempt");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ReportExecutionJob_Data(
          this.type,
          this.reportDto,
          this.attempt,
          this.jobId,
          this.referenceDate);
    }
  }
}
