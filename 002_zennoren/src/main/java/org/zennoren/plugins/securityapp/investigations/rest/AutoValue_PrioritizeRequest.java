/*
 * Holds a final reference to a list of priorities, exposed to Jackson under the JSON key
 * "priorities". Instances come only from the nested Builder, which rejects a null list when it is
 * set and refuses to build until one is set. Equality and hashing depend on the list alone.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.investigations.model.Priority;

final class AutoValue_PrioritizeRequest extends PrioritizeRequest {

  private final List<Priority> priorities;

  private AutoValue_PrioritizeRequest(
      List<Priority> priorities) {
    this.priorities = priorities;
  }

  @JsonProperty("priorities")
  @Override
  public List<Priority> priorities() {
    return priorities;
  }

  @Override
  public String toString() {
    return "PrioritizeRequest{"
         + "priorities=" + priorities
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any PrioritizeRequest is compared through its accessor, so another subclass with an equal
    // list counts as equal.
    if (o instanceof PrioritizeRequest) {
      PrioritizeRequest that = (PrioritizeRequest) o;
      return this.priorities.equals(that.priorities());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The result is (1 * 1000003) XOR the list's hash, so it depends only on the list.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= priorities.hashCode();
    return h$;
  }

  static final class Builder extends PrioritizeRequest.Builder {
    private List<Priority> priorities;
    Builder() {
    }
    @Override
    public PrioritizeRequest.Builder priorities(List<Priority> priorities) {
      // Null is rejected here, so build only has to catch the case where the list was never set.
      if (priorities == null) {
        throw new NullPointerException("Null priorities");
      }
      this.priorities = priorities;
      return this;
    }
    @Override
    public PrioritizeRequest build() {
      // Collects the names of unset properties, giving the message "Missing required properties:
      // priorities" when no list was supplied.
      String missing = "";
      if (this.priorities == null) {
        missing += " priorities";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_PrioritizeRequest(
          this.priorities);
    }
  }

}
