/*
 * Holds a bulk change request: the list of ids to change and the notification set to apply to
 * them. The builder rejects null in each setter and build reports any value never set, so a built
 * request always has both values non-null. Equality and hash use both values, and the collections
 * are stored as the references that were passed in.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import java.util.List;
import java.util.Set;

final class AutoValue_BulkConfigUpdateRequest extends BulkConfigUpdateRequest {

  private final List<String> ids;

  private final Set<String> notifications;

  private AutoValue_BulkConfigUpdateRequest(
      List<String> ids,
      Set<String> notifications) {
    this.ids = ids;
    this.notifications = notifications;
  }

  @Override
  public List<String> ids() {
    return ids;
  }

  @Override
  public Set<String> notifications() {
    return notifications;
  }

  @Override
  public String toString() {
    return "BulkConfigUpdateRequest{"
        + "ids=" + ids + ", "
        + "notifications=" + notifications
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Comparing against the abstract type through its accessors makes this equal to any
    // BulkConfigUpdateRequest with equal ids and notifications, not only to another instance of
    // this class.
    if (o instanceof BulkConfigUpdateRequest) {
      BulkConfigUpdateRequest that = (BulkConfigUpdateRequest) o;
      return this.ids.equals(that.ids())
          && this.notifications.equals(that.notifications());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplying by 1000003 before each XOR makes the order of the values matter, so swapping two
    // equal-hash parts still changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= ids.hashCode();
    h$ *= 1000003;
    h$ ^= notifications.hashCode();
    return h$;
  }

  static final class Builder extends BulkConfigUpdateRequest.Builder {
    private List<String> ids;
    private Set<String> notifications;
    Builder() {
    }
    @Override
    public BulkConfigUpdateRequest.Builder ids(List<String> ids) {
      // Null is refused at once, so in build a null field can only mean the setter was never
      // called.
      if (ids == null) {
        throw new NullPointerException("Null ids");
      }
      this.ids = ids;
      return this;
    }
    @Override
    public BulkConfigUpdateRequest.Builder notifications(Set<String> notifications) {
      if (notifications == null) {
        throw new NullPointerException("Null notifications");
      }
      this.notifications = notifications;
      return this;
    }
    @Override
    public BulkConfigUpdateRequest build() {
      // Names of unset values are appended one by one, e.g. a builder with neither set throws
      // "Missing required properties: ids notifications".
      String missing = "";
      if (this.ids == null) {
        missing += " ids";
      }
      if (this.notifications == null) {
        missing += " notifications";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BulkConfigUpdateRequest(
          this.ids,
          this.notifications);
    }
  }
}
