/*
 * Holds one validation error message as an immutable value. The constructor rejects a null
 * message. Equality and hash code depend only on the message, so it equals any
 * ReportValidator.ValidationError carrying the same text.
 */
package org.zennoren.plugins.report.api;


final class AutoValue_ReportValidator_ValidationError extends ReportValidator.ValidationError {

  private final String message;

  AutoValue_ReportValidator_ValidationError(
      String message) {
    // Failing here is what lets message(), equals and hashCode use the field without a null check.
    if (message == null) {
      throw new NullPointerException("Null message");
    }
    this.message = message;
  }

  @Override
  public String message() {
    return message;
  }

  @Override
  public String toString() {
    return "ValidationError{"
        + "message=" + message
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportValidator.ValidationError) {
      ReportValidator.ValidationError that = (ReportValidator.ValidationError) o;
      return this.message.equals(that.message());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With one field this is (1 * 1000003) XOR message.hashCode().
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= message.hashCode();
    return h$;
  }
}
