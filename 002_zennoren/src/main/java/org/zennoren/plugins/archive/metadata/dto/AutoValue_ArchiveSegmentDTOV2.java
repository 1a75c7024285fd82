/*
 * An immutable record of a path, a stored size, a raw size and a compression type string,
 * serialized by Jackson under snake_case keys. Callers set all four on the Builder, and build()
 * returns an instance only when every one is present. Otherwise it throws IllegalStateException
 * naming each missing value. equals accepts any ArchiveSegmentDTOV2 and compares all four values,
 * and hashCode mixes the same four values in the same order.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_ArchiveSegmentDTOV2 extends ArchiveSegmentDTOV2 {

  private final String path;

  private final long size;

  private final long rawSize;

  private final String compressionType;

  private AutoValue_ArchiveSegmentDTOV2(
      String path,
      long size,
      long rawSize,
      String compressionType) {
    this.path = path;
    this.size = size;
    this.rawSize = rawSize;
    this.compressionType = compressionType;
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
  @JsonProperty("raw_size")
  public long rawSize() {
    return rawSize;
  }

  @Override
  @JsonProperty("compression_type")
  public String compressionType() {
    return compressionType;
  }

  @Override
  public String toString() {
    return "ArchiveSegmentDTOV2{"
        + "path=" + path + ", "
        + "size=" + size + ", "
        + "rawSize=" + rawSize + ", "
        + "compressionType=" + compressionType
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Reads the other object through its accessors, so an instance of another subclass with the
    // same four values also compares equal.
    if (o instanceof ArchiveSegmentDTOV2) {
      ArchiveSegmentDTOV2 that = (ArchiveSegmentDTOV2) o;
      return this.path.equals(that.path())
          && this.size == that.size()
          && this.rawSize == that.rawSize()
          && this.compressionType.equals(that.compressionType());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each field in turn, multiplies by 1000003 and then XORs in the field's hash; each long
    // is first folded to an int with (v >>> 32) ^ v.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= path.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((size >>> 32) ^ size);
    h$ *= 1000003;
    h$ ^= (int) ((rawSize >>> 32) ^ rawSize);
    h$ *= 1000003;
    h$ ^= compressionType.hashCode();
    return h$;
  }

  static final class Builder extends ArchiveSegmentDTOV2.Builder {
    private @Nullable String path;
    private long size;
    private long rawSize;
    private @Nullable String compressionType;
    /**
     * Bit 1 marks size as set and bit 2 marks rawSize, so a value of 0 that was set explicitly
     * still counts as given.
     */
    private byte set$0;

    @Override
    public ArchiveSegmentDTOV2.Builder path(String path) {
      if (path == null) {
        throw new NullPointerException("Null path");
      }
      this.path = path;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV2.Builder size(long size) {
      this.size = size;
      set$0 |= 1;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV2.Builder rawSize(long rawSize) {
      this.rawSize = rawSize;
      set$0 |= 2;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV2.Builder compressionType(String compressionType) {
      // Rejecting null here lets build() treat a non-null compressionType as one that was set.
      if (compressionType == null) {
        throw new NullPointerException("Null compressionType");
      }
      this.compressionType = compressionType;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV2 build() {
      // 3 means both size bits are set. For example, if only size was given, the mask is 1 and the
      // message lists rawSize, plus path or compressionType if those are also null.
      if (set$0 != 3
          || path == null
          || compressionType == null) {
        StringBuilder missing = new StringBuilder();
        if (path == null) {
          missing.append(" path");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" size");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" rawSize");
        }
        if (compressionType == null) {
          missing.append(" compressionType");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ArchiveSegmentDTOV2(
          path,
          size,
          rawSize,
          compressionType);
    }
  }

}
