/*
 * Concrete immutable value class behind EnterpriseFailureHandlerConfig. The constructor stores
 * five flags, and each accessor returns one of them under the JSON property name used for
 * serialization. equals, hashCode and toString are all computed from these same five values.
 */
package org.zennoren.plugins.failure.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_EnterpriseFailureHandlerConfig extends EnterpriseFailureHandlerConfig {

  private final boolean persistIndexingFailure;

  private final boolean persistFailedMessage;

  private final boolean submitProcessingFailure;

  private final boolean keepFailedMessageDuplicate;

  private final boolean persistInputFailure;

  /**
   * Argument order here is persistIndexingFailure, persistFailedMessage, submitProcessingFailure,
   * which differs from the order of the create factory, so positional calls must match this list
   * exactly.
   */
  AutoValue_EnterpriseFailureHandlerConfig(
      boolean persistIndexingFailure,
      boolean persistFailedMessage,
      boolean submitProcessingFailure,
      boolean keepFailedMessageDuplicate,
      boolean persistInputFailure) {
    this.persistIndexingFailure = persistIndexingFailure;
    this.persistFailedMessage = persistFailedMessage;
    this.submitProcessingFailure = submitProcessingFailure;
    this.keepFailedMessageDuplicate = keepFailedMessageDuplicate;
    this.persistInputFailure = persistInputFailure;
  }

  @JsonProperty("persistIndexingFailure")
  @Override
  public boolean persistIndexingFailure() {
    return persistIndexingFailure;
  }

  @JsonProperty("persistFailedMessage")
  @Override
  public boolean persistFailedMessage() {
    return persistFailedMessage;
  }

  @JsonProperty("submitProcessingFailure")
  @Override
  public boolean submitProcessingFailure() {
    return submitProcessingFailure;
  }

  @JsonProperty("keepFailedMessageDuplicate")
  @Override
  public boolean keepFailedMessageDuplicate() {
    return keepFailedMessageDuplicate;
  }

  @JsonProperty("persistInputFailure")
  @Override
  public boolean persistInputFailure() {
    return persistInputFailure;
  }

  @Override
  public String toString() {
    // Prints the abstract type's name rather than this class's, followed by all five flags.
    return "EnterpriseFailureHandlerConfig{"
        + "persistIndexingFailure=" + persistIndexingFailure + ", "
        + "persistFailedMessage=" + persistFailedMessage + ", "
        + "submitProcessingFailure=" + submitProcessingFailure + ", "
        + "keepFailedMessageDuplicate=" + keepFailedMessageDuplicate + ", "
        + "persistInputFailure=" + persistInputFailure
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the other object's accessors rather than its fields, so any
    // EnterpriseFailureHandlerConfig with the same five flags counts as equal.
    if (o instanceof EnterpriseFailureHandlerConfig) {
      EnterpriseFailureHandlerConfig that = (EnterpriseFailureHandlerConfig) o;
      return this.persistIndexingFailure == that.persistIndexingFailure()
          && this.persistFailedMessage == that.persistFailedMessage()
          && this.submitProcessingFailure == that.submitProcessingFailure()
          && this.keepFailedMessageDuplicate == that.keepFailedMessageDuplicate()
          && this.persistInputFailure == that.persistInputFailure();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each flag in turn by multiplying by 1000003 and then XORing 1231 for true or 1237 for
    // false, the values Boolean.hashCode uses. For all-false the first step gives 1000003 XOR 1237
    // = 1001110, and later multiplications overflow int and wrap. Field order affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= persistIndexingFailure ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= persistFailedMessage ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= submitProcessingFailure ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= keepFailedMessageDuplicate ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= persistInputFailure ? 1231 : 1237;
    return h$;
  }

}
