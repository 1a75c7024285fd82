/*
 * Immutable value describing a report's schedule for content packs: an active flag, a frequency,
 * nested timing details, the email subject and body, and two receiver lists. Only active is
 * required, and the other six fields may be null. Jackson writes each field under its snake_case
 * name. The nested ReportFrequencyConfigurationEntity is written and compared through its own
 * accessors and equals. Equality and hashing cover all seven fields in declaration order.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

abstract class $AutoValue_ReportSchedulingEntity extends ReportSchedulingEntity {

  private final ValueReference active;
  private final ValueReference frequency;
  private final ReportFrequencyConfigurationEntity frequencyConfiguration;
  private final ValueReference emailSubject;
  private final ValueReference emailBody;
  /**
   * Receiver lists are stored as the references passed in, so a caller that later changes such a
   * list also changes what this value returns, compares and hashes.
   */
  private final List<ValueReference> userReceivers;
  private final List<ValueReference> emailReceivers;

  $AutoValue_ReportSchedulingEntity(
      ValueReference active,
      @Nullable ValueReference frequency,
      @Nullable ReportFrequencyConfigurationEntity frequencyConfiguration,
      @Nullable ValueReference emailSubject,
      @Nullable ValueReference emailBody,
      @Nullable List<ValueReference> userReceivers,
      @Nullable List<ValueReference> emailReceivers) {
    // Only active is checked; null for any other field is accepted and kept as null.
    if (active == null) {
      throw new NullPointerException("Null active");
    }
    this.active = active;
    this.frequency = frequency;
    // frequencyConfiguration may be null even when frequency is set, because nothing here ties the
    // two together.
    this.frequencyConfiguration = frequencyConfiguration;
    this.emailSubject = emailSubject;
    this.emailBody = emailBody;
    this.userReceivers = userReceivers;
    this.emailReceivers = emailReceivers;
  }

  @JsonProperty("active")
  @Override
  public ValueReference active() {
    return active;
  }

  @JsonProperty("frequency")
  @Nullable
  @Override
  public ValueReference frequency() {
    return frequency;
  }

  @JsonProperty("frequency_configuration")
  @Nullable
  @Override
  public ReportFrequencyConfigurationEntity frequencyConfiguration() {
    return frequencyConfiguration;
  }

  @JsonProperty("email_subject")
  @Nullable
  @Override
  public ValueReference emailSubject() {
    return emailSubject;
  }

  @JsonProperty("email_body")
  @Nullable
  @Override
  public ValueReference emailBody() {
    return emailBody;
  }

  @JsonProperty("user_receivers")
  @Nullable
  @Override
  public List<ValueReference> userReceivers() {
    return userReceivers;
  }

  @JsonProperty("email_receivers")
  @Nullable
  @Override
  public List<ValueReference> emailReceivers() {
    return emailReceivers;
  }

  @Override
  public String toString() {
    // The nested frequencyConfiguration prints through its own toString, and null fields print as
    // the word null.
    return "ReportSchedulingEntity{"
        + "active=" + active + ", "
        + "frequency=" + frequency + ", "
        + "frequencyConfiguration=" + frequencyConfiguration + ", "
        + "emailSubject=" + emailSubject + ", "
        + "emailBody=" + emailBody + ", "
        + "userReceivers=" + userReceivers + ", "
        + "emailReceivers=" + emailReceivers
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportSchedulingEntity) {
      ReportSchedulingEntity that = (ReportSchedulingEntity) o;
      // The lists compare by List.equals, which depends on order: receivers [a, b] and [b, a] are
      // unequal, and an empty list does not equal null.
      return (this.active.equals(that.active()))
           && (this.frequency == null ? that.frequency() == null : this.frequency.equals(that.frequency()))
           && (this.frequencyConfiguration == null ? that.frequencyConfiguration() == null : this.frequencyConfiguration.equals(that.frequencyConfiguration()))
           && (this.emailSubject == null ? that.emailSubject() == null : this.emailSubject.equals(that.emailSubject()))
           && (this.emailBody == null ? that.emailBody() == null : this.emailBody.equals(that.emailBody()))
           && (this.userReceivers == null ? that.userReceivers() == null : this.userReceivers.equals(that.userReceivers()))
           && (this.emailReceivers == null ? that.emailReceivers() == null : this.emailReceivers.equals(that.emailReceivers()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // This uses the same 1000003 multiply-and-XOR chain over seven fields. A null list adds 0
    // while an empty list adds 1, following List.hashCode, so the two hash differently.
    int h = 1;
    h *= 1000003;
    h ^= active.hashCode();
    h *= 1000003;
    h ^= (frequency == null) ? 0 : frequency.hashCode();
    h *= 1000003;
    h ^= (frequencyConfiguration == null) ? 0 : frequencyConfiguration.hashCode();
    h *= 1000003;
    h ^= (emailSubject == null) ? 0 : emailSubject.hashCode();
    h *= 1000003;
    h ^= (emailBody == null) ? 0 : emailBody.hashCode();
    h *= 1000003;
    h ^= (userReceivers == null) ? 0 : userReceivers.hashCode();
    h *= 1000003;
    h ^= (emailReceivers == null) ? 0 : emailReceivers.hashCode();
    return h;
  }

}
