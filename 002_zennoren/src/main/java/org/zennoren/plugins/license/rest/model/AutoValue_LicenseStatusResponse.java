/*
 * Wraps the license statuses returned over REST in an immutable value whose JSON form is a single
 * "status" property. The collection is required and kept as given.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.zennoren.plugins.license.api.LicenseStatus;

final class AutoValue_LicenseStatusResponse extends LicenseStatusResponse {

  private final Collection<LicenseStatus> status;

  /**
   * A null collection throws a NullPointerException. An empty collection is accepted and
   * serializes as an empty array.
   */
  AutoValue_LicenseStatusResponse(
      Collection<LicenseStatus> status) {
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
  }

  @JsonProperty("status")
  @Override
  public Collection<LicenseStatus> status() {
    return status;
  }

  @Override
  public String toString() {
    return "LicenseStatusResponse{"
        + "status=" + status
        + "}";
  }

  /**
   * Delegates to the collection's own equals, so whether two responses match depends on the
   * concrete collection types, for example List order against Set membership.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LicenseStatusResponse) {
      LicenseStatusResponse that = (LicenseStatusResponse) o;
      return this.status.equals(that.status());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= status.hashCode();
    return h$;
  }

}
