/*
 * A named file inside a bundle, held as its full byte content. The Builder requires both name and
 * data and is the only caller of the private constructor. equals and hashCode compare the bytes by
 * content, not by array identity.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

final class AutoValue_BundleFile extends BundleFile {

  private final String fileName;

  private final byte[] data;

  private AutoValue_BundleFile(
      String fileName,
      byte[] data) {
    this.fileName = fileName;
    this.data = data;
  }

  @JsonProperty("file_name")
  @Override
  public String fileName() {
    return fileName;
  }

  /**
   * Returns the stored array itself, the same one passed to the builder, so writes to it change
   * this object's data and hash.
   */
  @JsonProperty("data")
  @SuppressWarnings("mutable")
  @Override
  public byte[] data() {
    return data;
  }

  /**
   * Arrays.toString prints every byte, so the string grows with the file size.
   */
  @Override
  public String toString() {
    return "BundleFile{"
        + "fileName=" + fileName + ", "
        + "data=" + Arrays.toString(data)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BundleFile) {
      BundleFile that = (BundleFile) o;
      return this.fileName.equals(that.fileName())
          && Arrays.equals(this.data, (that instanceof AutoValue_BundleFile) ? ((AutoValue_BundleFile) that).data : that.data());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.fileName.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(this.data);
    return h$;
  }

  static final class Builder extends BundleFile.Builder {
    private String fileName;
    private byte[] data;
    Builder() {
    }
    @Override
    public BundleFile.Builder fileName(String fileName) {
      if (fileName == null) {
        throw new NullPointerException("Null fileName");
      }
      this.fileName = fileName;
      return this;
    }
    @Override
    public BundleFile.Builder data(byte[] data) {
      if (data == null) {
        throw new NullPointerException("Null data");
      }
      this.data = data;
      return this;
    }
    @Override
    public BundleFile build() {
      // Collects every missing name before throwing; with neither value set the message is
      // "Missing required properties: fileName data".
      String missing = "";
      if (this.fileName == null) {
        missing += " fileName";
      }
      if (this.data == null) {
        missing += " data";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BundleFile(
          this.fileName,
          this.data);
    }
  }

}
