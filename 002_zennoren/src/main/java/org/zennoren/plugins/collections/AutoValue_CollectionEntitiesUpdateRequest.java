/*
 * Holds the GRN sets to add and to remove as a value object with final fields. The constructor
 * rejects null sets. The accessors serialize the sets as added_entities and removed_entities.
 * equals and hashCode both combine the two sets, so equal requests hash alike in hash-based
 * collections.
 */
package org.zennoren.plugins.collections;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.zennoren.grn.GRN;

final class AutoValue_CollectionEntitiesUpdateRequest extends CollectionEntitiesUpdateRequest {

  private final Set<GRN> addedEntities;

  private final Set<GRN> removedEntities;

  /**
   * Both sets must be non-null. CollectionEntitiesUpdateRequest.create substitutes empty sets, so JSON
   * with a field left out never reaches these checks.
   */
  AutoValue_CollectionEntitiesUpdateRequest(
      Set<GRN> addedEntities,
      Set<GRN> removedEntities) {
    if (addedEntities == null) {
      throw new NullPointerException("Null addedEntities");
    }
    this.addedEntities = addedEntities;
    if (removedEntities == null) {
      throw new NullPointerException("Null removedEntities");
    }
    this.removedEntities = removedEntities;
  }

  @Override
  @JsonProperty("added_entities")
  public Set<GRN> addedEntities() {
    return addedEntities;
  }

  @Override
  @JsonProperty("removed_entities")
  public Set<GRN> removedEntities() {
    return removedEntities;
  }

  @Override
  public String toString() {
    return "CollectionEntitiesUpdateRequest{"
        + "addedEntities=" + addedEntities + ", "
        + "removedEntities=" + removedEntities
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality is by value against any CollectionEntitiesUpdateRequest, not only this class, and compares
    // both sets.
    if (o instanceof CollectionEntitiesUpdateRequest) {
      CollectionEntitiesUpdateRequest that = (CollectionEntitiesUpdateRequest) o;
      return this.addedEntities.equals(that.addedEntities())
          && this.removedEntities.equals(that.removedEntities());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // The result is multiplied by 1000003 before each set's hash is XORed in, so which set a hash
    // came from affects the result. For two empty sets, each with hash 0, the result is 1000003 *
    // 1000003 wrapped to int.
    h *= 1000003;
    h ^= addedEntities.hashCode();
    h *= 1000003;
    h ^= removedEntities.hashCode();
    return h;
  }

}
