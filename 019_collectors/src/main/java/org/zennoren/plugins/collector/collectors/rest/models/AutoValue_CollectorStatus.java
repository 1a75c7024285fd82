/*
 * Concrete immutable implementation that CollectorStatus.create builds, holding the two values and
 * giving value equality, hashing and a readable toString.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_CollectorStatus extends CollectorStatus {

  private final int status;

  private final String message;

  AutoValue_CollectorStatus(
      int status,
      String message) {
    this.status = status;
    // Only message is checked, because status is a primitive int and cannot be null.
    if (message == null) {
      throw new NullPointerException("Null message");
    }
    this.message = message;
  }

  @JsonProperty(value="status")
  @Override public int status() {
    return status;
  }

  @JsonProperty(value="message")
  @Override public String message() {
    return message;
  }

  @Override
  public String toString() {
    return "CollectorStatus{"
        + "status=" + status + ", "
        + "message=" + message
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any CollectorStatus, reading the other side through its accessors rather than its
    // fields.
    if (o instanceof CollectorStatus) {
      CollectorStatus that = (CollectorStatus) o;
      return this.status == that.status()
           && this.message.equals(that.message());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by a fixed constant and XOR-ing in its hash, so equal
    // status and message always give equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= status;
    h$ *= 1000003;
    h$ ^= message.hashCode();
    return h$;
  }
}
