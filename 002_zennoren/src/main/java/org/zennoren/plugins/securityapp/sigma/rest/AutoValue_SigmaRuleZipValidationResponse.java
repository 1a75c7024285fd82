/*
 * Wraps the per-file validation results of a zip of Sigma rules as the concrete
 * SigmaRuleZipValidationResponse, with equality, hashing and text form built from that one list.
 * Instances come only from the nested Builder. Its setter refuses a null list at once, and build
 * refuses a list that was never set.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import java.util.List;

final class AutoValue_SigmaRuleZipValidationResponse extends SigmaRuleZipValidationResponse {

  private final List<SigmaRuleZipValidationResponse.FileValidation> results;

  private AutoValue_SigmaRuleZipValidationResponse(
      List<SigmaRuleZipValidationResponse.FileValidation> results) {
    this.results = results;
  }

  @Override
  public List<SigmaRuleZipValidationResponse.FileValidation> results() {
    return results;
  }

  @Override
  public String toString() {
    return "SigmaRuleZipValidationResponse{"
        + "results=" + results
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SigmaRuleZipValidationResponse) {
      SigmaRuleZipValidationResponse that = (SigmaRuleZipValidationResponse) o;
      // Equals any SigmaRuleZipValidationResponse whose results list is equal, compared element by
      // element through FileValidation's own equals.
      return this.results.equals(that.results());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Starts at 1, multiplies by 1000003 and XORs in the list's hash, the same scheme as the other
    // value types here.
    h$ ^= results.hashCode();
    return h$;
  }

  static final class Builder extends SigmaRuleZipValidationResponse.Builder {
    private List<SigmaRuleZipValidationResponse.FileValidation> results;
    Builder() {
    }
    @Override
    public SigmaRuleZipValidationResponse.Builder results(List<SigmaRuleZipValidationResponse.FileValidation> results) {
      if (results == null) {
        throw new NullPointerException("Null results");
      }
      this.results = results;
      return this;
    }
    @Override
    public SigmaRuleZipValidationResponse build() {
      String missing = "";
      if (this.results == null) {
        // The resulting message is "Missing required properties: results" when the setter was
        // never called.
        missing += " results";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SigmaRuleZipValidationResponse(
          this.results);
    }
  }
}
