/*
 * Immutable value implementation of FileCreated that holds the id and file name, writes them to
 * JSON as id and file_name, and bases equality, hash and string form on both fields. Instances are
 * made only through the nested Builder. It rejects null for either field in the setter, and build
 * throws IllegalStateException naming every field still unset. Since both fields are then
 * non-null, equals and hashCode use them without null checks.
 */
package org.zennoren.plugins.files;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_FileCreated extends FileCreated {

  private final String id;

  private final String fileName;

  private AutoValue_FileCreated(
      String id,
      String fileName) {
    this.id = id;
    this.fileName = fileName;
  }

  @JsonProperty("id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("file_name")
  @Override
  public String fileName() {
    return fileName;
  }

  @Override
  public String toString() {
    return "FileCreated{"
        + "id=" + id + ", "
        + "fileName=" + fileName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares with any FileCreated through its accessors, so another implementation holding the
    // same values counts as equal.
    if (o instanceof FileCreated that) {
      return this.id.equals(that.id())
          && this.fileName.equals(that.fileName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in as h = (h * 1000003) ^ field.hashCode(), which keeps the hash
    // consistent with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= fileName.hashCode();
    return h$;
  }

  static final class Builder extends FileCreated.Builder {
    private String id;
    private String fileName;

    Builder() {
    }

    @Override
    public FileCreated.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }

    @Override
    public FileCreated.Builder fileName(String fileName) {
      if (fileName == null) {
        throw new NullPointerException("Null fileName");
      }
      this.fileName = fileName;
      return this;
    }

    @Override
    public FileCreated build() {
      if (this.id == null
          || this.fileName == null) {
        // Example: a builder with only id set fails with the message "Missing required properties:
        // fileName".
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.fileName == null) {
          missing.append(" fileName");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FileCreated(
          this.id,
          this.fileName);
    }
  }

}
