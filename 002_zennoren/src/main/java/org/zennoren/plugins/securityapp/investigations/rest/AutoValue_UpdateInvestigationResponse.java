/*
 * Immutable response listing the error messages of an update under "errors"; it is made only
 * through the nested builder, which refuses a null list and requires errors(...) before build().
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import jakarta.annotation.Nullable;

final class AutoValue_UpdateInvestigationResponse extends UpdateInvestigationResponse {

  private final List<String> errors;

  private AutoValue_UpdateInvestigationResponse(
      List<String> errors) {
    // No null check here because the builder has already made one.
    this.errors = errors;
  }

  @JsonProperty(value = "errors")
  @Override
  public List<String> errors() {
    return errors;
  }

  @Override
  public String toString() {
    return "UpdateInvestigationResponse{"
        + "errors=" + errors
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UpdateInvestigationResponse) {
      UpdateInvestigationResponse that = (UpdateInvestigationResponse) o;
      // List equality depends on order, so the same messages in another order make unequal
      // responses.
      return this.errors.equals(that.errors());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= errors.hashCode();
    return h$;
  }

  static final class Builder extends UpdateInvestigationResponse.Builder {
    private @Nullable List<String> errors;
    Builder() {
    }
    @Override
    public UpdateInvestigationResponse.Builder errors(List<String> errors) {
      if (errors == null) {
        throw new NullPointerException("Null errors");
      }
      // The builder keeps the list reference it is given; calling errors(...) again replaces it
      // before build().
      this.errors = errors;
      return this;
    }
    @Override
    public UpdateInvestigationResponse build() {
      // An empty list counts as set; only a list that was never set fails, with "Missing required
      // properties: errors".
      if (this.errors == null) {
        StringBuilder missing = new StringBuilder();
        if (this.errors == null) {
          missing.append(" errors");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UpdateInvestigationResponse(this.errors);
    }
  }
}
