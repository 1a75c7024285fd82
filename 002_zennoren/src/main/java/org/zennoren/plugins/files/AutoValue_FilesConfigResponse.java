/*
 * Immutable holder of a single maxFileSize number, written to JSON as max_file_size, with equality
 * and hash based on that number alone.
 */
package org.zennoren.plugins.files;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_FilesConfigResponse extends FilesConfigResponse {

  private final long maxFileSize;

  AutoValue_FilesConfigResponse(
      long maxFileSize) {
    this.maxFileSize = maxFileSize;
  }

  @JsonProperty("max_file_size")
  @Override
  public long maxFileSize() {
    return maxFileSize;
  }

  @Override
  public String toString() {
    return "FilesConfigResponse{"
        + "maxFileSize=" + maxFileSize
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FilesConfigResponse that) {
      return this.maxFileSize == that.maxFileSize();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds the upper 32 bits into the lower ones before the cast, as Long.hashCode does, so sizes
    // that differ only above bit 32 still hash differently.
    h$ ^= (int) ((maxFileSize >>> 32) ^ maxFileSize);
    return h$;
  }

}
