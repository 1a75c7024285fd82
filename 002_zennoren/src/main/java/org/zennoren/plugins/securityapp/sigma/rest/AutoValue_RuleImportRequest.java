/*
 * Immutable value holding the set of rule configurations for an import. Its builder rejects a null
 * set at the setter and refuses to build until a set has been supplied. Equality and hashing
 * depend only on that set, so two requests listing equal configurations compare equal.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import java.util.Set;

final class AutoValue_RuleImportRequest extends RuleImportRequest {

  private final Set<RuleImportRequest.RuleConfiguration> rules;

  private AutoValue_RuleImportRequest(
      Set<RuleImportRequest.RuleConfiguration> rules) {
    // Keeps the set reference as given; the builder has already ensured it is non-null.
    this.rules = rules;
  }

  @Override
  public Set<RuleImportRequest.RuleConfiguration> rules() {
    return rules;
  }

  @Override
  public String toString() {
    return "RuleImportRequest{"
        + "rules=" + rules
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RuleImportRequest) {
      RuleImportRequest that = (RuleImportRequest) o;
      // Compares through the accessor of the abstract type, so any RuleImportRequest holding an
      // equal set matches.
      return this.rules.equals(that.rules());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // An empty set hashes to 0 under the Set contract, so the result is 1 * 1000003 ^ 0 = 1000003.
    h$ ^= rules.hashCode();
    return h$;
  }

  static final class Builder extends RuleImportRequest.Builder {
    private Set<RuleImportRequest.RuleConfiguration> rules;
    Builder() {
    }
    @Override
    public RuleImportRequest.Builder rules(Set<RuleImportRequest.RuleConfiguration> rules) {
      if (rules == null) {
        throw new NullPointerException("Null rules");
      }
      this.rules = rules;
      return this;
    }
    @Override
    public RuleImportRequest build() {
      // Collects missing names before throwing; a fresh builder with no set fails with "Missing
      // required properties: rules".
      String missing = "";
      if (this.rules == null) {
        missing += " rules";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RuleImportRequest(
          this.rules);
    }
  }
}
