/*
 * Concrete value class behind ArchiveRestoreBulkRequest. It keeps the map from backend id to
 * archive ids and bases equality, hashing and the text form on that map alone.
 */
package org.zennoren.plugins.archive.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Map;
import java.util.Set;

final class AutoValue_ArchiveRestoreBulkRequest extends ArchiveRestoreBulkRequest {

  private final Map<String, Set<String>> archives;

  AutoValue_ArchiveRestoreBulkRequest(
      Map<String, Set<String>> archives) {
    if (archives == null) {
      throw new NullPointerException("Null archives");
    }
    // The map is kept as passed, not copied, so later changes to the caller's map show through
    // archives().
    this.archives = archives;
  }

  @JsonProperty("archives")
  @Override
  public Map<String, Set<String>> archives() {
    return archives;
  }

  @Override
  public String toString() {
    return "ArchiveRestoreBulkRequest{"
        + "archives=" + archives
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveRestoreBulkRequest) {
      ArchiveRestoreBulkRequest that = (ArchiveRestoreBulkRequest) o;
      return this.archives.equals(that.archives());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With an empty map, whose hash is 0, the result is 1 × 1000003 XOR 0 = 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= archives.hashCode();
    return h$;
  }

}
