/*
 * Immutable record for one segment of an index archive: a path, two sizes, a compression type and
 * a checksum. Instances come from the nested Builder, whose setters reject null objects and whose
 * build() also requires both long sizes to have been set. toBuilder copies a record back into a
 * Builder for changes. Jackson writes path, size, raw_size and compression_type.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressionType;
import org.jspecify.annotations.Nullable;

final class AutoValue_IndexArchiveSegment extends IndexArchiveSegment {

  private final String path;
  private final long size;
  private final long rawSize;
  private final CompressionType compressionType;
  private final Checksum checksum;

  private AutoValue_IndexArchiveSegment(
      String path,
      long size,
      long rawSize,
      CompressionType compressionType,
      Checksum checksum) {
    this.path = path;
    this.size = size;
    this.rawSize = rawSize;
    this.compressionType = compressionType;
    this.checksum = checksum;
  }

  @JsonProperty(value = "path")
  @Override
  public String path() {
    return path;
  }

  @JsonProperty(value = "size")
  @Override
  public long size() {
    return size;
  }

  @JsonProperty(value = "raw_size")
  @Override
  public long rawSize() {
    return rawSize;
  }

  @JsonProperty(value = "compression_type")
  @Override
  public CompressionType compressionType() {
    return compressionType;
  }

  /**
   * Left out of JSON output, yet still part of toString, equals and hashCode, so two segments that
   * differ only in checksum are unequal.
   */
  @JsonIgnore
  @Override
  public Checksum checksum() {
    return checksum;
  }

  @Override
  public String toString() {
    return "IndexArchiveSegment{"
        + "path=" + path + ", "
        + "size=" + size + ", "
        + "rawSize=" + rawSize + ", "
        + "compressionType=" + compressionType + ", "
        + "checksum=" + checksum
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors against any IndexArchiveSegment. build() requires all five
    // fields, so none is checked for null.
    if (o instanceof IndexArchiveSegment) {
      IndexArchiveSegment that = (IndexArchiveSegment) o;
      return this.path.equals(that.path())
          && this.size == that.size()
          && this.rawSize == that.rawSize()
          && this.compressionType.equals(that.compressionType())
          && this.checksum.equals(that.checksum());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.path.hashCode();
    h$ *= 1000003;
    // size and rawSize are folded to an int by XORing their high and low halves; a value below
    // 2^32, such as 4096, hashes to itself.
    h$ ^= (int) ((this.size >>> 32) ^ this.size);
    h$ *= 1000003;
    h$ ^= (int) ((this.rawSize >>> 32) ^ this.rawSize);
    h$ *= 1000003;
    h$ ^= this.compressionType.hashCode();
    h$ *= 1000003;
    h$ ^= this.checksum.hashCode();
    return h$;
  }

  @Override
  public IndexArchiveSegment.Builder toBuilder() {
    return new AutoValue_IndexArchiveSegment.Builder(this);
  }

  static final class Builder extends IndexArchiveSegment.Builder {
    private @Nullable String path;
    private long size;
    private long rawSize;
    private @Nullable CompressionType compressionType;
    private @Nullable Checksum checksum;
    /**
     * Bit 1 marks size as set and bit 2 rawSize. 3 means both, which build() requires because a
     * primitive 0 is also the default.
     */
    private byte set$0;

    Builder() {
    }

    Builder(IndexArchiveSegment source) {
      path = source.path();
      size = source.size();
      rawSize = source.rawSize();
      compressionType = source.compressionType();
      checksum = source.checksum();
      // Both size bits are set because the source record already holds values for them.
      set$0 = (byte) 3;
    }

    @Override
    public IndexArchiveSegment.Builder path(String path) {
      // A null path is rejected at once, so the exception points at the caller rather than at
      // build().
      if (path == null) {
        throw new NullPointerException("Null path");
      }
      this.path = path;
      return this;
    }

    @Override
    public IndexArchiveSegment.Builder size(long size) {
      this.size = size;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public IndexArchiveSegment.Builder rawSize(long rawSize) {
      this.rawSize = rawSize;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public IndexArchiveSegment.Builder compressionType(CompressionType compressionType) {
      if (compressionType == null) {
        throw new NullPointerException("Null compressionType");
      }
      this.compressionType = compressionType;
      return this;
    }

    @Override
    public IndexArchiveSegment.Builder checksum(Checksum checksum) {
      if (checksum == null) {
        throw new NullPointerException("Null checksum");
      }
      this.checksum = checksum;
      return this;
    }

    @Override
    public IndexArchiveSegment build() {
      // Requires both sizes to have been set and path, compressionType and checksum to be
      // non-null.
      if (set$0 == (byte) 3
          && path != null
          && compressionType != null
          && checksum != null) {
        return new AutoValue_IndexArchiveSegment(
            this.path,
            this.size,
            this.rawSize,
            this.compressionType,
            this.checksum);
      }
      // Lists every missing property. For example, a Builder given only path, compressionType and
      // checksum throws "Missing required properties: size rawSize".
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
      if (checksum == null) {
        missing.append(" checksum");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
