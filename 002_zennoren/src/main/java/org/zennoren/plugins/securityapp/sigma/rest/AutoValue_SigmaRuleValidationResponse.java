/*
 * Holds the result of validating one Sigma rule, a temporal flag and a list of error messages, as
 * the concrete SigmaRuleValidationResponse, with equality, hashing and text form built from those
 * two values. The constructor is private, so instances come only from the nested Builder, whose
 * build checks that both values were set and names every missing one in a single
 * IllegalStateException.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import java.util.List;

final class AutoValue_SigmaRuleValidationResponse extends SigmaRuleValidationResponse {

  private final boolean isTemporal;

  private final List<String> errors;

  private AutoValue_SigmaRuleValidationResponse(
      boolean isTemporal,
      List<String> errors) {
    this.isTemporal = isTemporal;
    this.errors = errors;
  }

  @Override
  public boolean isTemporal() {
    return isTemporal;
  }

  @Override
  public List<String> errors() {
    return errors;
  }

  @Override
  public String toString() {
    return "SigmaRuleValidationResponse{"
        + "isTemporal=" + isTemporal + ", "
        + "errors=" + errors
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SigmaRuleValidationResponse) {
      SigmaRuleValidationResponse that = (SigmaRuleValidationResponse) o;
      // Compares through the other object's accessors, so this equals any
      // SigmaRuleValidationResponse with the same flag and an equal list, not just instances of
      // this class. errors is never null here because build rejects a missing list.
      return this.isTemporal == that.isTemporal()
          && this.errors.equals(that.errors());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // 1231 and 1237 are the hashes Boolean gives for true and false. Each step multiplies by
    // 1000003 before XOR-ing in the next property.
    h$ ^= isTemporal ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= errors.hashCode();
    return h$;
  }

  static final class Builder extends SigmaRuleValidationResponse.Builder {
    /**
     * Boxed so that null can mean "not yet set". A primitive would default to false, and build
     * could not notice a missing isTemporal call.
     */
    private Boolean isTemporal;
    private List<String> errors;
    Builder() {
    }
    @Override
    public SigmaRuleValidationResponse.Builder isTemporal(boolean isTemporal) {
      this.isTemporal = isTemporal;
      return this;
    }
    @Override
    public SigmaRuleValidationResponse.Builder errors(List<String> errors) {
      if (errors == null) {
        throw new NullPointerException("Null errors");
      }
      this.errors = errors;
      return this;
    }
    @Override
    public SigmaRuleValidationResponse build() {
      // Collects every missing name before failing. A builder with neither value set throws
      // "Missing required properties: isTemporal errors".
      String missing = "";
      if (this.isTemporal == null) {
        missing += " isTemporal";
      }
      if (this.errors == null) {
        missing += " errors";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SigmaRuleValidationResponse(
          this.isTemporal,
          this.errors);
    }
  }
}
