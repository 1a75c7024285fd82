/*
 * Holds a request that names rules by their ids for a bulk operation. The only value is the id
 * list, which the builder requires and which drives equality, hash and the string form.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import java.util.List;

final class AutoValue_BulkRuleRequest extends BulkRuleRequest {

  private final List<String> ids;

  private AutoValue_BulkRuleRequest(
      List<String> ids) {
    this.ids = ids;
  }

  @Override
  public List<String> ids() {
    return ids;
  }

  @Override
  public String toString() {
    return "BulkRuleRequest{"
        + "ids=" + ids
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BulkRuleRequest) {
      BulkRuleRequest that = (BulkRuleRequest) o;
      return this.ids.equals(that.ids());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // With a single value the hash is 1000003 XOR the list's hash, so two requests with equal id
    // lists in the same order hash alike.
    h$ ^= ids.hashCode();
    return h$;
  }

  static final class Builder extends BulkRuleRequest.Builder {
    private List<String> ids;
    Builder() {
    }
    @Override
    public BulkRuleRequest.Builder ids(List<String> ids) {
      if (ids == null) {
        throw new NullPointerException("Null ids");
      }
      this.ids = ids;
      return this;
    }
    @Override
    public BulkRuleRequest build() {
      // Build throws "Missing required properties: ids" when ids was never set, and the setter
      // already refuses null, so an empty list is the only way to send no ids.
      String missing = "";
      if (this.ids == null) {
        missing += " ids";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BulkRuleRequest(
          this.ids);
    }
  }
}
