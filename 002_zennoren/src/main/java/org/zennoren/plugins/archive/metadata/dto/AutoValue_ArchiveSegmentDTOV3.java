/*
 * Immutable archive segment record with a builder, holding path, stored and raw size, compression
 * type, an optional checksum and the checksum type, written as snake_case JSON. The builder
 * gathers values, checks the required ones and only then calls the private constructor. equals and
 * hashCode cover all six fields and handle a null checksum safely.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import javax.annotation.Nullable;

final class AutoValue_ArchiveSegmentDTOV3 extends ArchiveSegmentDTOV3 {

  private final String path;

  private final long size;

  private final long rawSize;

  private final String compressionType;

  private final @Nullable String checksum;

  private final String checksumType;

  /**
   * Private, so it is reached only from Builder.build. Repeating the null checks here means no
   * instance can exist with a null required string.
   */
  private AutoValue_ArchiveSegmentDTOV3(
      String path,
      long size,
      long rawSize,
      String compressionType,
      @Nullable String checksum,
      String checksumType) {
    // Checks run in the order path, compressionType, checksumType, so when several are null the
    // first in that order is named.
    if (path == null) {
      throw new NullPointerException("Null path");
    }
    this.path = path;
    this.size = size;
    this.rawSize = rawSize;
    if (compressionType == null) {
      throw new NullPointerException("Null compressionType");
    }
    this.compressionType = compressionType;
    this.checksum = checksum;
    if (checksumType == null) {
      throw new NullPointerException("Null checksumType");
    }
    this.checksumType = checksumType;
  }

  @JsonProperty("path")
  @Override
  public String path() {
    return path;
  }

  @JsonProperty("size")
  @Override
  public long size() {
    return size;
  }

  @JsonProperty("raw_size")
  @Override
  public long rawSize() {
    return rawSize;
  }

  @JsonProperty("compression_type")
  @Override
  public String compressionType() {
    return compressionType;
  }

  @JsonProperty("checksum")
  @Override
  @Nullable
  public String checksum() {
    return checksum;
  }

  @JsonProperty("checksum_type")
  @Override
  public String checksumType() {
    return checksumType;
  }

  @Override
  public String toString() {
    return "ArchiveSegmentDTOV3{"
        + "path=" + path + ", "
        + "size=" + size + ", "
        + "rawSize=" + rawSize + ", "
        + "compressionType=" + compressionType + ", "
        + "checksum=" + checksum + ", "
        + "checksumType=" + checksumType
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Matches any ArchiveSegmentDTOV3 with equal values, read through its accessors; a null
    // checksum equals only null.
    if (o instanceof ArchiveSegmentDTOV3) {
      ArchiveSegmentDTOV3 that = (ArchiveSegmentDTOV3) o;
      return this.path.equals(that.path())
          && this.size == that.size()
          && this.rawSize == that.rawSize()
          && this.compressionType.equals(that.compressionType())
          && (this.checksum == null ? that.checksum() == null : this.checksum.equals(that.checksum()))
          && this.checksumType.equals(that.checksumType());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= path.hashCode();
    h$ *= 1000003;
    // XOR-ing the high and low halves keeps both in the int hash. For example, size 8589934595
    // (2^33 + 3) gives 2 ^ 3 = 1.
    h$ ^= (int) ((size >>> 32) ^ size);
    h$ *= 1000003;
    h$ ^= (int) ((rawSize >>> 32) ^ rawSize);
    h$ *= 1000003;
    h$ ^= compressionType.hashCode();
    h$ *= 1000003;
    // 0 stands in for a null checksum so that the hash agrees with equals.
    h$ ^= (checksum == null) ? 0 : checksum.hashCode();
    h$ *= 1000003;
    h$ ^= checksumType.hashCode();
    return h$;
  }

  /**
   * Setters return this for chaining and can be repeated, with the last value winning. build
   * leaves the builder as it is, so calling it again gives another equal instance.
   */
  static final class Builder extends ArchiveSegmentDTOV3.Builder {
    private @Nullable String path;
    private long size;
    private long rawSize;
    private @Nullable String compressionType;
    private @Nullable String checksum;
    private @Nullable String checksumType;
    /**
     * Records which primitive setters ran: bit value 1 for size and 2 for rawSize, because a long
     * field starts at 0 and would otherwise look set. For example, after size(0) alone, set$0 is
     * 1, so rawSize is still reported missing.
     */
    private byte set$0;

    Builder() {
    }

    @Override
    public ArchiveSegmentDTOV3.Builder path(String path) {
      // A null for a required string fails here at once, not at build, with the property name in
      // the message.
      if (path == null) {
        throw new NullPointerException("Null path");
      }
      this.path = path;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV3.Builder size(long size) {
      this.size = size;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV3.Builder rawSize(long rawSize) {
      this.rawSize = rawSize;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV3.Builder compressionType(String compressionType) {
      if (compressionType == null) {
        throw new NullPointerException("Null compressionType");
      }
      this.compressionType = compressionType;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV3.Builder checksum(@Nullable String checksum) {
      // There is no null check because checksum is optional and may be cleared back to null.
      this.checksum = checksum;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV3.Builder checksumType(String checksumType) {
      if (checksumType == null) {
        throw new NullPointerException("Null checksumType");
      }
      this.checksumType = checksumType;
      return this;
    }

    @Override
    public ArchiveSegmentDTOV3 build() {
      // Unset means null for the strings and a clear bit for the longs. checksum is left out
      // because it may be absent.
      if (this.path == null
          || (set$0 & 1) == 0
          || (set$0 & 2) == 0
          || this.compressionType == null
          || this.checksumType == null) {
        // Every missing property is listed, not just the first. For example, a builder given only
        // compressionType and checksumType fails with "Missing required properties: path size
        // rawSize".
        StringBuilder missing = new StringBuilder();
        if (this.path == null) {
          missing.append(" path");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" size");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" rawSize");
        }
        if (this.compressionType == null) {
          missing.append(" compressionType");
        }
        if (this.checksumType == null) {
          missing.append(" checksumType");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ArchiveSegmentDTOV3(
          this.path,
          this.size,
          this.rawSize,
          this.compressionType,
          this.checksum,
          this.checksumType);
    }
  }

}
