/*
 * Holds an immutable snapshot of one collector: its ID, the node it runs on, that node's details,
 * the collector version and when it was last seen, with a JSON key set on each getter. Every field
 * is required, so the constructor throws NullPointerException on the first null argument. Because
 * of that, equals and hashCode can dereference every field without guards.
 */
package org.zennoren.plugins.collector.collectors;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

final class AutoValue_CollectorImpl extends CollectorImpl {

  private final String id;

  private final String nodeId;

  private final CollectorNodeDetails nodeDetails;

  private final String collectorVersion;

  private final DateTime lastSeen;

  AutoValue_CollectorImpl(
      String id,
      String nodeId,
      CollectorNodeDetails nodeDetails,
      String collectorVersion,
      DateTime lastSeen) {
    // The checks run in parameter order, so when several arguments are null the message names the
    // first one, e.g. "Null id" even if lastSeen is also null.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (nodeId == null) {
      throw new NullPointerException("Null nodeId");
    }
    this.nodeId = nodeId;
    if (nodeDetails == null) {
      throw new NullPointerException("Null nodeDetails");
    }
    this.nodeDetails = nodeDetails;
    if (collectorVersion == null) {
      throw new NullPointerException("Null collectorVersion");
    }
    this.collectorVersion = collectorVersion;
    if (lastSeen == null) {
      throw new NullPointerException("Null lastSeen");
    }
    this.lastSeen = lastSeen;
  }

  @JsonProperty(value="id")
  @Override public String getId() {
    return id;
  }

  @JsonProperty(value="node_id")
  @Override public String getNodeId() {
    return nodeId;
  }

  @JsonProperty(value="node_details")
  @Override public CollectorNodeDetails getNodeDetails() {
    return nodeDetails;
  }

  @JsonProperty(value="collector_version")
  @Override public String getCollectorVersion() {
    return collectorVersion;
  }

  @JsonProperty(value="last_seen")
  @Override public DateTime getLastSeen() {
    return lastSeen;
  }

  @Override
  public String toString() {
    return "CollectorImpl{"
        + "id=" + id + ", "
        + "nodeId=" + nodeId + ", "
        + "nodeDetails=" + nodeDetails + ", "
        + "collectorVersion=" + collectorVersion + ", "
        + "lastSeen=" + lastSeen
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CollectorImpl) {
      CollectorImpl that = (CollectorImpl) o;
      // Any CollectorImpl is compared through its getters, so equality follows values, not the
      // concrete class. The nested nodeDetails is compared by its own equals.
      return this.id.equals(that.getId())
           && this.nodeId.equals(that.getNodeId())
           && this.nodeDetails.equals(that.getNodeDetails())
           && this.collectorVersion.equals(that.getCollectorVersion())
           && this.lastSeen.equals(that.getLastSeen());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in that field's hash, in the
    // same order as equals. For example, after the first step h$ is 1000003 ^ id.hashCode().
    // Overflow wraps, as int arithmetic does.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= nodeId.hashCode();
    h$ *= 1000003;
    h$ ^= nodeDetails.hashCode();
    h$ *= 1000003;
    h$ ^= collectorVersion.hashCode();
    h$ *= 1000003;
    h$ ^= lastSeen.hashCode();
    return h$;
  }

}
