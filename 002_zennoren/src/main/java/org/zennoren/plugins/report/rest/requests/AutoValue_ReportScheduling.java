/*
 * Holds a report's schedule settings: an active flag plus an optional frequency, frequency
 * configuration, next execution time, email subject and body, and two receiver lists. Instances
 * come only from the nested Builder, whose build checks that active was set and passes every field
 * to the private constructor. toBuilder goes the other way: it seeds a Builder from an existing
 * instance so callers can change some fields and build a new value. JSON names use snake_case,
 * such as next_execution and email_receivers.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_ReportScheduling extends ReportScheduling {

  /**
   * Primitive here, so once built the flag is always true or false; an unset state exists only
   * inside the Builder.
   */
  private final boolean active;

  private final String frequency;

  private final ReportFrequencyConfiguration frequencyConfiguration;

  /**
   * ZonedDateTime.equals also compares offset and zone, so the same instant in two zones makes two
   * schedules unequal.
   */
  private final ZonedDateTime nextExecution;

  private final String emailSubject;

  private final String emailBody;

  private final List<String> userReceivers;

  private final List<String> emailReceivers;

  /**
   * Private and unchecked: every argument except active may be null, and Builder.build is the only
   * caller.
   */
  private AutoValue_ReportScheduling(
      boolean active,
      @Nullable String frequency,
      @Nullable ReportFrequencyConfiguration frequencyConfiguration,
      @Nullable ZonedDateTime nextExecution,
      @Nullable String emailSubject,
      @Nullable String emailBody,
      @Nullable List<String> userReceivers,
      @Nullable List<String> emailReceivers) {
    this.active = active;
    this.frequency = frequency;
    this.frequencyConfiguration = frequencyConfiguration;
    this.nextExecution = nextExecution;
    this.emailSubject = emailSubject;
    this.emailBody = emailBody;
    this.userReceivers = userReceivers;
    this.emailReceivers = emailReceivers;
  }

  @JsonProperty("active")
  @Override
  public boolean active() {
    return active;
  }

  @JsonProperty("frequency")
  @Nullable
  @Override
  public String frequency() {
    return frequency;
  }

  @JsonProperty("frequency_configuration")
  @Nullable
  @Override
  public ReportFrequencyConfiguration frequencyConfiguration() {
    return frequencyConfiguration;
  }

  @JsonProperty("next_execution")
  @Nullable
  @Override
  public ZonedDateTime nextExecution() {
    return nextExecution;
  }

  @JsonProperty("email_subject")
  @Nullable
  @Override
  public String emailSubject() {
    return emailSubject;
  }

  @JsonProperty("email_body")
  @Nullable
  @Override
  public String emailBody() {
    return emailBody;
  }

  @JsonProperty("user_receivers")
  @Nullable
  @Override
  public List<String> userReceivers() {
    return userReceivers;
  }

  @JsonProperty("email_receivers")
  @Nullable
  @Override
  public List<String> emailReceivers() {
    return emailReceivers;
  }

  @Override
  public String toString() {
    // Null fields print as null, and the lists print through their own toString.
    return "ReportScheduling{"
        + "active=" + active + ", "
        + "frequency=" + frequency + ", "
        + "frequencyConfiguration=" + frequencyConfiguration + ", "
        + "nextExecution=" + nextExecution + ", "
        + "emailSubject=" + emailSubject + ", "
        + "emailBody=" + emailBody + ", "
        + "userReceivers=" + userReceivers + ", "
        + "emailReceivers=" + emailReceivers
        + "}";
  }

  /**
   * Matches any ReportScheduling; each nullable field equals null only when the other side is null
   * too, and the lists compare by List.equals, element by element in order.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportScheduling) {
      ReportScheduling that = (ReportScheduling) o;
      return this.active == that.active()
          && ((this.frequency == null) ? (that.frequency() == null) : this.frequency.equals(that.frequency()))
          && ((this.frequencyConfiguration == null) ? (that.frequencyConfiguration() == null) : this.frequencyConfiguration.equals(that.frequencyConfiguration()))
          && ((this.nextExecution == null) ? (that.nextExecution() == null) : this.nextExecution.equals(that.nextExecution()))
          && ((this.emailSubject == null) ? (that.emailSubject() == null) : this.emailSubject.equals(that.emailSubject()))
          && ((this.emailBody == null) ? (that.emailBody() == null) : this.emailBody.equals(that.emailBody()))
          && ((this.userReceivers == null) ? (that.userReceivers() == null) : this.userReceivers.equals(that.userReceivers()))
          && ((this.emailReceivers == null) ? (that.emailReceivers() == null) : this.emailReceivers.equals(that.emailReceivers()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XORing, so field order matters.
    // For active true the first step gives 1000003 ^ 1231 = 1001100; false uses 1237 instead, and
    // each null field adds 0 after its multiply.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= active ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (frequency == null) ? 0 : frequency.hashCode();
    h$ *= 1000003;
    h$ ^= (frequencyConfiguration == null) ? 0 : frequencyConfiguration.hashCode();
    h$ *= 1000003;
    h$ ^= (nextExecution == null) ? 0 : nextExecution.hashCode();
    h$ *= 1000003;
    h$ ^= (emailSubject == null) ? 0 : emailSubject.hashCode();
    h$ *= 1000003;
    h$ ^= (emailBody == null) ? 0 : emailBody.hashCode();
    h$ *= 1000003;
    h$ ^= (userReceivers == null) ? 0 : userReceivers.hashCode();
    h$ *= 1000003;
    h$ ^= (emailReceivers == null) ? 0 : emailReceivers.hashCode();
    return h$;
  }

  @Override
  public ReportScheduling.Builder toBuilder() {
    // A builder made from this instance always has active set, so building it unchanged succeeds.
    return new AutoValue_ReportScheduling.Builder(this);
  }

  /**
   * Mutable staging area; its setters accept null for every property and return this for chaining.
   */
  static final class Builder extends ReportScheduling.Builder {
    /**
     * Boxed so that null can mean never set, which build reports as missing.
     */
    private Boolean active;
    private String frequency;
    private ReportFrequencyConfiguration frequencyConfiguration;
    private ZonedDateTime nextExecution;
    private String emailSubject;
    private String emailBody;
    private List<String> userReceivers;
    private List<String> emailReceivers;
    /**
     * Starts with every property null, so active must be set before build.
     */
    Builder() {
    }
    /**
     * source.active() is autoboxed, so active is never null in a builder made here.
     */
    private Builder(ReportScheduling source) {
      this.active = source.active();
      this.frequency = source.frequency();
      this.frequencyConfiguration = source.frequencyConfiguration();
      this.nextExecution = source.nextExecution();
      this.emailSubject = source.emailSubject();
      this.emailBody = source.emailBody();
      this.userReceivers = source.userReceivers();
      this.emailReceivers = source.emailReceivers();
    }
    @Override
    public ReportScheduling.Builder active(boolean active) {
      this.active = active;
      return this;
    }
    @Override
    public ReportScheduling.Builder frequency(String frequency) {
      this.frequency = frequency;
      return this;
    }
    @Override
    public ReportScheduling.Builder frequencyConfiguration(ReportFrequencyConfiguration frequencyConfiguration) {
      this.frequencyConfiguration = frequencyConfiguration;
      return this;
    }
    @Override
    public ReportScheduling.Builder nextExecution(ZonedDateTime nextExecution) {
      this.nextExecution = nextExecution;
      return this;
    }
    @Override
    public ReportScheduling.Builder emailSubject(String emailSubject) {
      this.emailSubject = emailSubject;
      return this;
    }
    @Override
    public ReportScheduling.Builder emailBody(String emailBody) {
      this.emailBody = emailBody;
      return this;
    }
    @Override
    public ReportScheduling.Builder userReceivers(List<String> userReceivers) {
      this.userReceivers = userReceivers;
      return this;
    }
    @Override
    public ReportScheduling.Builder emailReceivers(List<String> emailReceivers) {
      // The list is stored as given, so later changes to it show up in the built value.
      this.emailReceivers = emailReceivers;
      return this;
    }
    @Override
    public ReportScheduling build() {
      // Collects the names of unset required properties; active is the only one checked, so the
      // message reads Missing required properties: active.
      String missing = "";
      if (this.active == null) {
        missing += " active";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // this.active is unboxed here; the check above ensures it is non-null, so the unboxing
      // cannot throw.
      return new AutoValue_ReportScheduling(
          this.active,
          this.frequency,
          this.frequencyConfiguration,
          this.nextExecution,
          this.emailSubject,
          this.emailBody,
          this.userReceivers,
          this.emailReceivers);
    }
  }

}
