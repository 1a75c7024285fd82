/*
 * Immutable value holding the investigation ids of a bulk request; the nested builder checks the
 * list before the private constructor stores it, and the object writes itself to JSON under "ids".
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import jakarta.annotation.Nullable;

final class AutoValue_BulkInvestigationRequest extends BulkInvestigationRequest {

  private final List<String> ids;

  private AutoValue_BulkInvestigationRequest(
      List<String> ids) {
    this.ids = ids;
  }

  @JsonProperty(value = "ids")
  @Override
  public List<String> ids() {
    return ids;
  }

  @Override
  public String toString() {
    return "BulkInvestigationRequest{"
        + "ids=" + ids
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BulkInvestigationRequest) {
      BulkInvestigationRequest that = (BulkInvestigationRequest) o;
      // Accepts any BulkInvestigationRequest, not only this class, and compares the two lists
      // element by element in order.
      return this.ids.equals(that.ids());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // For an empty list, whose hash is 1, this yields 1000003 ^ 1 = 1000002.
    h$ ^= ids.hashCode();
    return h$;
  }

  static final class Builder extends BulkInvestigationRequest.Builder {
    private @Nullable List<String> ids;
    Builder() {
    }
    @Override
    public BulkInvestigationRequest.Builder ids(List<String> ids) {
      if (ids == null) {
        throw new NullPointerException("Null ids");
      }
      this.ids = ids;
      return this;
    }
    @Override
    public BulkInvestigationRequest build() {
      // Calling build() before ids(...) ends here with "Missing required properties: ids".
      if (this.ids == null) {
        StringBuilder missing = new StringBuilder();
        if (this.ids == null) {
          missing.append(" ids");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BulkInvestigationRequest(this.ids);
    }
  }
}
