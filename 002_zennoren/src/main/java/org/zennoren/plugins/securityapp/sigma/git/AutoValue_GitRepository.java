/*
 * Immutable value implementation of GitRepository with a Builder, holding a Sigma rule
 * repository's name, uri, branch, directories, access token and file list. The private constructor
 * sets the fields once and only build() calls it. equals, hashCode and toString cover all seven
 * properties, so the value is equal to any GitRepository with the same property values. id, branch
 * and accessToken may be null; name, uri, directories and files are refused when null, both by
 * their setters and by build().
 */
package org.zennoren.plugins.securityapp.sigma.git;

import java.util.List;
import javax.annotation.Nullable;
import org.graylog2.security.encryption.EncryptedValue;

final class AutoValue_GitRepository extends GitRepository {

  private final @Nullable String id;

  private final String name;

  private final String uri;

  private final @Nullable String branch;

  /**
   * Lists are kept as passed, without a copy, so a caller that later modifies the list also
   * changes this value and its hashCode.
   */
  private final List<String> directories;

  /**
   * The token stays an EncryptedValue throughout, and equals and hashCode use that type's own
   * equals and hashCode.
   */
  private final @Nullable EncryptedValue accessToken;

  private final List<SigmaRepoFile> files;

  private AutoValue_GitRepository(
      @Nullable String id,
      String name,
      String uri,
      @Nullable String branch,
      List<String> directories,
      @Nullable EncryptedValue accessToken,
      List<SigmaRepoFile> files) {
    this.id = id;
    this.name = name;
    this.uri = uri;
    this.branch = branch;
    this.directories = directories;
    this.accessToken = accessToken;
    this.files = files;
  }

  @Override
  public @Nullable String id() {
    return id;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String uri() {
    return uri;
  }

  @Override
  public @Nullable String branch() {
    return branch;
  }

  @Override
  public List<String> directories() {
    return directories;
  }

  @Override
  public @Nullable EncryptedValue accessToken() {
    return accessToken;
  }

  @Override
  public List<SigmaRepoFile> files() {
    return files;
  }

  /**
   * Lists every property in declaration order, for example GitRepository{id=null, name=..., ...};
   * a null value prints as null.
   */
  @Override
  public String toString() {
    return "GitRepository{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "uri=" + uri + ", "
        + "branch=" + branch + ", "
        + "directories=" + directories + ", "
        + "accessToken=" + accessToken + ", "
        + "files=" + files
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    // An identity check comes first; after it, any GitRepository, not only this class, is compared
    // property by property.
    if (o == this) {
      return true;
    }
    if (o instanceof GitRepository) {
      GitRepository that = (GitRepository) o;
      // Nullable fields use a null-safe comparison in which two nulls are equal and a single null
      // is different; required fields call equals directly because build() keeps them non-null.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.name.equals(that.name())
          && this.uri.equals(that.uri())
          && (this.branch == null ? that.branch() == null : this.branch.equals(that.branch()))
          && this.directories.equals(that.directories())
          && (this.accessToken == null ? that.accessToken() == null : this.accessToken.equals(that.accessToken()))
          && this.files.equals(that.files());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next field's hash, so field order matters
    // and a null field adds 0; starting from 1, the first step gives 1000003 XOR the id's hash.
    // Both this method and equals use the same seven fields, so equal values always get equal
    // hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= uri.hashCode();
    h$ *= 1000003;
    h$ ^= (branch == null) ? 0 : branch.hashCode();
    h$ *= 1000003;
    h$ ^= directories.hashCode();
    h$ *= 1000003;
    h$ ^= (accessToken == null) ? 0 : accessToken.hashCode();
    h$ *= 1000003;
    h$ ^= files.hashCode();
    return h$;
  }

  @Override
  public GitRepository.Builder toBuilder() {
    // Starts a builder prefilled with every current value, so build() after one setter yields a
    // changed copy and leaves this value as it is.
    return new AutoValue_GitRepository.Builder(this);
  }

  static final class Builder extends GitRepository.Builder {
    private String id;
    private String name;
    private String uri;
    private String branch;
    private List<String> directories;
    private EncryptedValue accessToken;
    private List<SigmaRepoFile> files;
    /**
     * Empty builder; every field starts null, and the required ones must be set before build().
     */
    Builder() {
    }
    /**
     * Copies all seven values, including nullable ones, so toBuilder().build() reproduces an equal
     * value.
     */
    private Builder(GitRepository source) {
      this.id = source.id();
      this.name = source.name();
      this.uri = source.uri();
      this.branch = source.branch();
      this.directories = source.directories();
      this.accessToken = source.accessToken();
      this.files = source.files();
    }
    @Override
    public GitRepository.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public GitRepository.Builder name(String name) {
      // Null is refused at once with NullPointerException, while build() reports a required value
      // that was never set with IllegalStateException.
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public GitRepository.Builder uri(String uri) {
      if (uri == null) {
        throw new NullPointerException("Null uri");
      }
      this.uri = uri;
      return this;
    }
    @Override
    public GitRepository.Builder branch(@Nullable String branch) {
      this.branch = branch;
      return this;
    }
    @Override
    public GitRepository.Builder directories(List<String> directories) {
      if (directories == null) {
        throw new NullPointerException("Null directories");
      }
      this.directories = directories;
      return this;
    }
    @Override
    public GitRepository.Builder accessToken(@Nullable EncryptedValue accessToken) {
      this.accessToken = accessToken;
      return this;
    }
    @Override
    public GitRepository.Builder files(List<SigmaRepoFile> files) {
      if (files == null) {
        throw new NullPointerException("Null files");
      }
      this.files = files;
      return this;
    }
    @Override
    public GitRepository build() {
      // Collects every missing name before throwing, so one message lists them all; unset uri and
      // files give "Missing required properties: uri files".
      String missing = "";
      if (this.name == null) {
        missing += " name";
      }
      if (this.uri == null) {
        missing += " uri";
      }
      if (this.directories == null) {
        missing += " directories";
      }
      if (this.files == null) {
        missing += " files";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GitRepository(
          this.id,
          this.name,
          this.uri,
          this.branch,
          this.directories,
          this.accessToken,
          this.files);
    }
  }
}
