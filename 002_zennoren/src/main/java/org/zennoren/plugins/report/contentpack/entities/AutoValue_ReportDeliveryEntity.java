/*
 * Immutable value class behind ReportDeliveryEntity, holding a report's delivery settings as
 * content pack value references. Only active is required: the constructor throws a
 * NullPointerException if it is null and stores every other argument as given, nulls included. The
 * frequency pair is marked deprecated but is still serialized, compared and hashed alongside
 * delivery_configuration, so one object can carry both forms. In equals and hashCode, two null
 * fields match each other and a null field adds 0 to the hash.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

final class AutoValue_ReportDeliveryEntity extends ReportDeliveryEntity {

  private final ValueReference active;

  @Nullable
  private final ValueReference frequency;

  @Nullable
  private final ReportFrequencyConfigurationEntity frequencyConfiguration;

  /**
   * Each list is kept by reference, not copied. A caller that changes a list after construction
   * therefore also changes what equals, hashCode and toString see.
   */
  @Nullable
  private final List<DeliveryConfigurationEntity> deliveryConfiguration;

  @Nullable
  private final ValueReference emailSubject;

  @Nullable
  private final ValueReference emailBody;

  @Nullable
  private final List<ValueReference> userReceivers;

  @Nullable
  private final List<ValueReference> emailReceivers;

  /**
   * This constructor is package-private, so only code in this package can construct the class.
   * Lists are not checked for null elements here.
   */
  AutoValue_ReportDeliveryEntity(
      ValueReference active,
      @Nullable ValueReference frequency,
      @Nullable ReportFrequencyConfigurationEntity frequencyConfiguration,
      @Nullable List<DeliveryConfigurationEntity> deliveryConfiguration,
      @Nullable ValueReference emailSubject,
      @Nullable ValueReference emailBody,
      @Nullable List<ValueReference> userReceivers,
      @Nullable List<ValueReference> emailReceivers) {
    if (active == null) {
      throw new NullPointerException("Null active");
    }
    this.active = active;
    this.frequency = frequency;
    this.frequencyConfiguration = frequencyConfiguration;
    this.deliveryConfiguration = deliveryConfiguration;
    this.emailSubject = emailSubject;
    this.emailBody = emailBody;
    this.userReceivers = userReceivers;
    this.emailReceivers = emailReceivers;
  }

  @JsonProperty(value = "active")
  @Override
  public ValueReference active() {
    return active;
  }

  /**
   * Still exposed and written as frequency despite the deprecation, so a document may carry both
   * this field and delivery_configuration; nothing here reconciles the two.
   */
  @Deprecated
  @JsonProperty(value = "frequency")
  @Nullable
  @Override
  public ValueReference frequency() {
    return frequency;
  }

  @Deprecated
  @JsonProperty(value = "frequency_configuration")
  @Nullable
  @Override
  public ReportFrequencyConfigurationEntity frequencyConfiguration() {
    return frequencyConfiguration;
  }

  @JsonProperty(value = "delivery_configuration")
  @Nullable
  @Override
  public List<DeliveryConfigurationEntity> deliveryConfiguration() {
    return deliveryConfiguration;
  }

  @JsonProperty(value = "email_subject")
  @Nullable
  @Override
  public ValueReference emailSubject() {
    return emailSubject;
  }

  @JsonProperty(value = "email_body")
  @Nullable
  @Override
  public ValueReference emailBody() {
    return emailBody;
  }

  @JsonProperty(value = "user_receivers")
  @Nullable
  @Override
  public List<ValueReference> userReceivers() {
    return userReceivers;
  }

  @JsonProperty(value = "email_receivers")
  @Nullable
  @Override
  public List<ValueReference> emailReceivers() {
    return emailReceivers;
  }

  @Override
  public String toString() {
    return "ReportDeliveryEntity{"
        + "active=" + active + ", "
        + "frequency=" + frequency + ", "
        + "frequencyConfiguration=" + frequencyConfiguration + ", "
        + "deliveryConfiguration=" + deliveryConfiguration + ", "
        + "emailSubject=" + emailSubject + ", "
        + "emailBody=" + emailBody + ", "
        + "userReceivers=" + userReceivers + ", "
        + "emailReceivers=" + emailReceivers
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Matching is field by field, and each nullable field is first tested for null. For example, a
    // null emailSubject here equals only a null emailSubject there, while a non-null one is
    // compared with equals.
    if (o instanceof ReportDeliveryEntity) {
      ReportDeliveryEntity that = (ReportDeliveryEntity) o;
      return this.active.equals(that.active())
          && (this.frequency == null ? that.frequency() == null : this.frequency.equals(that.frequency()))
          && (this.frequencyConfiguration == null ? that.frequencyConfiguration() == null : this.frequencyConfiguration.equals(that.frequencyConfiguration()))
          && (this.deliveryConfiguration == null ? that.deliveryConfiguration() == null : this.deliveryConfiguration.equals(that.deliveryConfiguration()))
          && (this.emailSubject == null ? that.emailSubject() == null : this.emailSubject.equals(that.emailSubject()))
          && (this.emailBody == null ? that.emailBody() == null : this.emailBody.equals(that.emailBody()))
          && (this.userReceivers == null ? that.userReceivers() == null : this.userReceivers.equals(that.userReceivers()))
          && (this.emailReceivers == null ? that.emailReceivers() == null : this.emailReceivers.equals(that.emailReceivers()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-and-xor step over all eight fields, where a null field xors in 0. An
    // object with only active set still goes through seven more multiplications by 1000003 after
    // active's hash is folded in.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= active.hashCode();
    h$ *= 1000003;
    h$ ^= (frequency == null) ? 0 : frequency.hashCode();
    h$ *= 1000003;
    h$ ^= (frequencyConfiguration == null) ? 0 : frequencyConfiguration.hashCode();
    h$ *= 1000003;
    h$ ^= (deliveryConfiguration == null) ? 0 : deliveryConfiguration.hashCode();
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
}
