/*
 * Immutable value holding the service IDs a migration run recorded, with equals, hashCode and
 * toString based on that list alone.
 */
package org.zennoren.plugins.security.authservice.migrations;

import java.util.List;

final class AutoValue_V20210903085449_FixOktaBaseUrl_MigrationCompleted extends V20210903085449_FixOktaBaseUrl.MigrationCompleted {
  private final List<String> serviceIds;

  AutoValue_V20210903085449_FixOktaBaseUrl_MigrationCompleted(
      List<String> serviceIds) {
    this.serviceIds = serviceIds;
  }

  @Override
  public List<String> serviceIds() {
    return serviceIds;
  }

  @Override
  public String toString() {
    return "V20210903085449_FixOktaBaseUrl.MigrationCompleted{"
        + "serviceIds=" + serviceIds
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof V20210903085449_FixOktaBaseUrl.MigrationCompleted) {
      V20210903085449_FixOktaBaseUrl.MigrationCompleted that = (V20210903085449_FixOktaBaseUrl.MigrationCompleted) o;
      // Compares with any MigrationCompleted through its list accessor, so order and duplicates in
      // the list matter.
      return this.serviceIds.equals(that.serviceIds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash is the list's hash XORed into a constant seed, so it stays consistent with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= serviceIds.hashCode();
    return h$;
  }
}
