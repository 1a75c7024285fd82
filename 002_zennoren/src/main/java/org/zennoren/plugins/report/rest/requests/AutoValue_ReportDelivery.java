/*
 * Immutable report-delivery settings: an active flag, a list of scheduling entries, an optional
 * email subject and body, and lists of user and email receivers. The constructor is private, so
 * instances come only from Builder.build or from a builder returned by toBuilder. Each list setter
 * rejects null right away. build then names every required property still missing in one
 * IllegalStateException. Jackson reads the accessors under the snake_case names shown, and the
 * scheduling list is exposed as "scheduling".
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_ReportDelivery extends ReportDelivery {

  private final boolean active;

  private final List<DeliveryConfiguration> deliveryConfiguration;

  @Nullable
  private final String emailSubject;

  @Nullable
  private final String emailBody;

  private final List<String> userReceivers;

  private final List<String> emailReceivers;

  /**
   * Reached only from Builder.build, which has already made sure the three lists are non-null and
   * active was set. Subject and body may be null.
   */
  private AutoValue_ReportDelivery(
      boolean active,
      List<DeliveryConfiguration> deliveryConfiguration,
      @Nullable String emailSubject,
      @Nullable String emailBody,
      List<String> userReceivers,
      List<String> emailReceivers) {
    this.active = active;
    this.deliveryConfiguration = deliveryConfiguration;
    this.emailSubject = emailSubject;
    this.emailBody = emailBody;
    this.userReceivers = userReceivers;
    this.emailReceivers = emailReceivers;
  }

  @JsonProperty(value = "active")
  @Override
  public boolean active() {
    return active;
  }

  @JsonProperty(value = "scheduling")
  @Override
  public List<DeliveryConfiguration> deliveryConfiguration() {
    return deliveryConfiguration;
  }

  @JsonProperty(value = "email_subject")
  @Override
  @Nullable
  public String emailSubject() {
    return emailSubject;
  }

  @JsonProperty(value = "email_body")
  @Override
  @Nullable
  public String emailBody() {
    return emailBody;
  }

  @JsonProperty(value = "user_receivers")
  @Override
  public List<String> userReceivers() {
    return userReceivers;
  }

  @JsonProperty(value = "email_receivers")
  @Override
  public List<String> emailReceivers() {
    return emailReceivers;
  }

  @Override
  public String toString() {
    return "ReportDelivery{"
        + "active=" + active + ", "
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
    if (o instanceof ReportDelivery) {
      ReportDelivery that = (ReportDelivery) o;
      // The nullable subject and body use a null-aware test: two nulls are equal, and null against
      // a non-null value is not. The lists are known to be non-null and call equals directly.
      return this.active == that.active()
          && this.deliveryConfiguration.equals(that.deliveryConfiguration())
          && (this.emailSubject == null ? that.emailSubject() == null : this.emailSubject.equals(that.emailSubject()))
          && (this.emailBody == null ? that.emailBody() == null : this.emailBody.equals(that.emailBody()))
          && this.userReceivers.equals(that.userReceivers())
          && this.emailReceivers.equals(that.emailReceivers());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Booleans add 1231 for true and 1237 for false, the same constants Boolean.hashCode uses. A
    // null subject or body adds 0, which keeps the hash consistent with the null-aware equals.
    h$ ^= active ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= deliveryConfiguration.hashCode();
    h$ *= 1000003;
    h$ ^= (emailSubject == null) ? 0 : emailSubject.hashCode();
    h$ *= 1000003;
    h$ ^= (emailBody == null) ? 0 : emailBody.hashCode();
    h$ *= 1000003;
    h$ ^= userReceivers.hashCode();
    h$ *= 1000003;
    h$ ^= emailReceivers.hashCode();
    return h$;
  }

  @Override
  public ReportDelivery.Builder toBuilder() {
    // Returns a builder filled with all six properties of this value, so build() can be called at
    // once, or single setters can be called first to make a changed copy.
    return new AutoValue_ReportDelivery.Builder(this);
  }

  static final class Builder extends ReportDelivery.Builder {
    private boolean active;
    private @org.jspecify.annotations.Nullable List<DeliveryConfiguration> deliveryConfiguration;
    private String emailSubject;
    private String emailBody;
    private @org.jspecify.annotations.Nullable List<String> userReceivers;
    private @org.jspecify.annotations.Nullable List<String> emailReceivers;
    /**
     * Bit 0 records whether active has been set. A primitive boolean has no null to mean "unset",
     * and false is a valid value.
     */
    private byte set$0;

    Builder() {
    }

    /**
     * Copies all six properties and marks active as set, because the source was already a complete
     * value.
     */
    Builder(ReportDelivery source) {
      this.active = source.active();
      this.deliveryConfiguration = source.deliveryConfiguration();
      this.emailSubject = source.emailSubject();
      this.emailBody = source.emailBody();
      this.userReceivers = source.userReceivers();
      this.emailReceivers = source.emailReceivers();
      set$0 = (byte) 1;
    }

    @Override
    public ReportDelivery.Builder active(boolean active) {
      this.active = active;
      // OR-ing in bit 0 marks the flag as set without touching other bits. Calling active again
      // just overwrites the value.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public ReportDelivery.Builder deliveryConfiguration(List<DeliveryConfiguration> deliveryConfiguration) {
      if (deliveryConfiguration == null) {
        throw new NullPointerException("Null deliveryConfiguration");
      }
      this.deliveryConfiguration = deliveryConfiguration;
      return this;
    }

    /**
     * Subject and body take null without a check, because both stay optional in the built value.
     */
    @Override
    public ReportDelivery.Builder emailSubject(String emailSubject) {
      this.emailSubject = emailSubject;
      return this;
    }

    @Override
    public ReportDelivery.Builder emailBody(String emailBody) {
      this.emailBody = emailBody;
      return this;
    }

    @Override
    public ReportDelivery.Builder userReceivers(List<String> userReceivers) {
      if (userReceivers == null) {
        throw new NullPointerException("Null userReceivers");
      }
      this.userReceivers = userReceivers;
      return this;
    }

    @Override
    public ReportDelivery.Builder emailReceivers(List<String> emailReceivers) {
      if (emailReceivers == null) {
        throw new NullPointerException("Null emailReceivers");
      }
      this.emailReceivers = emailReceivers;
      return this;
    }

    @Override
    public ReportDelivery build() {
      // A quick combined check comes first; the message is built only when something is missing.
      // Example: a new builder given only deliveryConfiguration fails with "Missing required
      // properties: active userReceivers emailReceivers".
      if (set$0 != 1
          || deliveryConfiguration == null
          || userReceivers == null
          || emailReceivers == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" active");
        }
        if (deliveryConfiguration == null) {
          missing.append(" deliveryConfiguration");
        }
        if (userReceivers == null) {
          missing.append(" userReceivers");
        }
        if (emailReceivers == null) {
          missing.append(" emailReceivers");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The lists are passed to the new value as the same references the builder holds.
      return new AutoValue_ReportDelivery(
          this.active,
          this.deliveryConfiguration,
          this.emailSubject,
          this.emailBody,
          this.userReceivers,
          this.emailReceivers);
    }
  }

}
