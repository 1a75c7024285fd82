/*
 * Concrete final class for ReportSchedulingEntity that passes all seven values to its parent and
 * adds getters named with a get prefix. Those getters are marked @JsonIgnore and return exactly
 * what the matching accessors return.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

final class AutoValue_ReportSchedulingEntity extends $AutoValue_ReportSchedulingEntity {

  AutoValue_ReportSchedulingEntity(
      ValueReference active,
      ValueReference frequency,
      ReportFrequencyConfigurationEntity frequencyConfiguration,
      ValueReference emailSubject,
      ValueReference emailBody,
      List<ValueReference> userReceivers,
      List<ValueReference> emailReceivers) {
    super(active, frequency, frequencyConfiguration, emailSubject, emailBody, userReceivers, emailReceivers);
  }

  /**
   * The class is final, so no subclass can override active() or the other accessors, and these
   * getters always return the same values.
   */
  @JsonIgnore
  public final ValueReference getActive() {
    return active();
  }

  @JsonIgnore
  @Nullable
  public final ValueReference getFrequency() {
    return frequency();
  }

  @JsonIgnore
  @Nullable
  public final ReportFrequencyConfigurationEntity getFrequencyConfiguration() {
    return frequencyConfiguration();
  }

  @JsonIgnore
  @Nullable
  public final ValueReference getEmailSubject() {
    return emailSubject();
  }

  @JsonIgnore
  @Nullable
  public final ValueReference getEmailBody() {
    return emailBody();
  }

  @JsonIgnore
  @Nullable
  public final List<ValueReference> getUserReceivers() {
    return userReceivers();
  }

  @JsonIgnore
  @Nullable
  public final List<ValueReference> getEmailReceivers() {
    return emailReceivers();
  }

}
