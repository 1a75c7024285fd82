/*
 * Reports an overall int status and a message together with a map of String keys to
 * CollectorStatus values, under the JSON keys status, message and backends. The message and the
 * map must be non-null. The status has no range check, so any int is kept.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

final class AutoValue_CollectorStatusList extends CollectorStatusList {

  private final int status;

  private final String message;

  private final HashMap<String, CollectorStatus> backends;

  AutoValue_CollectorStatusList(
      int status,
      String message,
      HashMap<String, CollectorStatus> backends) {
    this.status = status;
    if (message == null) {
      throw new NullPointerException("Null message");
    }
    this.message = message;
    if (backends == null) {
      throw new NullPointerException("Null backends");
    }
    // The map is the caller's own HashMap, not a copy, so later puts into it change what equals
    // and hashCode return.
    this.backends = backends;
  }

  @JsonProperty(value="status")
  @Override public int status() {
    return status;
  }

  @JsonProperty(value="message")
  @Override public String message() {
    return message;
  }

  @JsonProperty(value="backends")
  @Override public HashMap<String, CollectorStatus> backends() {
    return backends;
  }

  @Override
  public String toString() {
    return "CollectorStatusList{"
        + "status=" + status + ", "
        + "message=" + message + ", "
        + "backends=" + backends
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CollectorStatusList) {
      CollectorStatusList that = (CollectorStatusList) o;
      return this.status == that.status()
           && this.message.equals(that.message())
           && this.backends.equals(that.backends());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // The status goes into the hash as it is; for example, status 0 leaves h$ at 1000003 after
    // this step.
    h$ ^= status;
    h$ *= 1000003;
    h$ ^= message.hashCode();
    h$ *= 1000003;
    h$ ^= backends.hashCode();
    return h$;
  }

}
