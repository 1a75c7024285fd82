/*
 * Holds one immutable record tying a list of CollectorAction entries to a collector ID and a
 * creation time, with a JSON key set on each getter. mongojack marks id as the MongoDB document
 * key, stored as an ObjectId. The constructor rejects null for every field except id, so equals,
 * hashCode and toString need null handling only for id. Equality and hashing both cover all four
 * fields, which keeps the two consistent.
 */
package org.zennoren.plugins.collector.collectors;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.collector.collectors.rest.models.CollectorAction;
import org.joda.time.DateTime;

final class AutoValue_CollectorActions extends CollectorActions {

  private final String id;

  private final String collectorId;

  private final DateTime created;

  private final List<CollectorAction> action;

  AutoValue_CollectorActions(
      @Nullable String id,
      String collectorId,
      DateTime created,
      List<CollectorAction> action) {
    // id is the one field left unchecked. In equals a null id is matched only by another null id,
    // and in hashCode it adds 0.
    this.id = id;
    if (collectorId == null) {
      throw new NullPointerException("Null collectorId");
    }
    this.collectorId = collectorId;
    if (created == null) {
      throw new NullPointerException("Null created");
    }
    this.created = created;
    if (action == null) {
      throw new NullPointerException("Null action");
    }
    // The list is kept as passed, not copied, so later changes the caller makes to it show up in
    // getAction, equals and hashCode.
    this.action = action;
  }

  @JsonProperty(value="id")
  @Nullable
  @org.mongojack.Id @org.mongojack.ObjectId
  @Override public String getId() {
    return id;
  }

  @JsonProperty(value="collector_id")
  @Override public String getCollectorId() {
    return collectorId;
  }

  @JsonProperty(value="created")
  @Override public DateTime getCreated() {
    return created;
  }

  @JsonProperty(value="action")
  @Override public List<CollectorAction> getAction() {
    return action;
  }

  @Override
  public String toString() {
    return "CollectorActions{"
        + "id=" + id + ", "
        + "collectorId=" + collectorId + ", "
        + "created=" + created + ", "
        + "action=" + action
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CollectorActions) {
      CollectorActions that = (CollectorActions) o;
      return ((this.id == null) ? (that.getId() == null) : this.id.equals(that.getId()))
           && this.collectorId.equals(that.getCollectorId())
           && this.created.equals(that.getCreated())
           && this.action.equals(that.getAction());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= collectorId.hashCode();
    h$ *= 1000003;
    h$ ^= created.hashCode();
    h$ *= 1000003;
    h$ ^= action.hashCode();
    return h$;
  }

}
