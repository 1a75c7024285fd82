/*
 * An immutable pair of a path and a long size, serialized by Jackson under the keys "path" and
 * "size". Callers set both on the Builder; build() refuses to create an instance until both are
 * given. equals and hashCode use both values.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_ArchiveSegmentDTOV1 extends ArchiveSegmentDTOV1 {

  private final String path;

  private final long size;

  private AutoValue_ArchiveSegmentDTOV1(
      String path,
      long size) {
    this.path = path;
    this.size = size;
  }

  @Override
  @JsonProperty("path")
  public String path() {
    return path;
  }

  @Override
  @JsonProperty("size")
  public long size() {
    return size;
  }

  @Override
  public String toString() {
    return "ArchiveSegmentDTOV1{"
        + "path=" + path + ", "
        + "size=" + size
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveSegmentDTOV1) {
      ArchiveSegmentDTOV1 that = (ArchiveSegmentDTOV1) o;
      return this.path.equals(that.path())
          && this.size == that.size();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= path.hashCode();
    h$ *= 1000003;
    // Folds the long into an int by XOR-ing its high 32 bits into its low 32 bits before mixing it
    // into the hash.
    h$ ^= (int) ((size >>> 32) ^ size);
    return h$;
  }

  static final class Builder extends ArchiveSegmentDTOV1.Builder {
    private @Nullable String path;
    private long size;
    /**
     * Bit 1 records whether size was set, since a plain long cannot show the difference between
     * unset and 0.
     */
    private byte set$0;

    @Override
    public ArchiveSegmentDTOV1.Builder path(String path) {
      if (path == null) {
        throw new NullPointerException("Null path");
      }
      this.path = path;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV1.Builder size(long size) {
      this.size = size;
      set$0 |= 1;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV1 build() {
      // Fails if either value is absent and names each missing one; an explicit size of 0 passes,
      // because only the bit is checked.
      if (set$0 != 1 || path == null) {
        StringBuilder missing = new StringBuilder();
        if (path == null) {
          missing.append(" path");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" size");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ArchiveSegmentDTOV1(
          path,
          size);
    }
  }

}
