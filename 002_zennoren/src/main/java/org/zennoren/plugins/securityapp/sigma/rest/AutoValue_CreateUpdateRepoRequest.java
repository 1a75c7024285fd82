/*
 * Holds a request to create or update a rule repository: its name, its URI, an optional branch,
 * the directories to read and an optional encrypted access token. The builder requires name, uri
 * and directories and accepts null for branch and accessToken. Equality and hash treat two null
 * optional values as equal and hash a null as 0.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import java.util.List;
import javax.annotation.Nullable;
import org.graylog2.security.encryption.EncryptedValue;

final class AutoValue_CreateUpdateRepoRequest extends CreateUpdateRepoRequest {

  private final String name;

  private final String uri;

  /**
   * Null when the request names no branch; equals and hashCode handle that case themselves.
   */
  private final @Nullable String branch;

  private final List<String> directories;

  /**
   * Null when no token is given; otherwise it is carried as an EncryptedValue object rather than
   * as a plain string.
   */
  private final @Nullable EncryptedValue accessToken;

  private AutoValue_CreateUpdateRepoRequest(
      String name,
      String uri,
      @Nullable String branch,
      List<String> directories,
      @Nullable EncryptedValue accessToken) {
    this.name = name;
    this.uri = uri;
    this.branch = branch;
    this.directories = directories;
    this.accessToken = accessToken;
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
  public String toString() {
    // Every value is written through its own toString, including accessToken, so the text shows
    // whatever EncryptedValue prints for itself.
    return "CreateUpdateRepoRequest{"
        + "name=" + name + ", "
        + "uri=" + uri + ", "
        + "branch=" + branch + ", "
        + "directories=" + directories + ", "
        + "accessToken=" + accessToken
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CreateUpdateRepoRequest) {
      CreateUpdateRepoRequest that = (CreateUpdateRepoRequest) o;
      // Branch and accessToken are compared null-safely: both null counts as equal, and only one
      // null counts as different.
      return this.name.equals(that.name())
          && this.uri.equals(that.uri())
          && (this.branch == null ? that.branch() == null : this.branch.equals(that.branch()))
          && this.directories.equals(that.directories())
          && (this.accessToken == null ? that.accessToken() == null : this.accessToken.equals(that.accessToken()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= uri.hashCode();
    h$ *= 1000003;
    // A null branch adds 0 to the hash, matching the equals rule that treats two null branches as
    // equal.
    h$ ^= (branch == null) ? 0 : branch.hashCode();
    h$ *= 1000003;
    h$ ^= directories.hashCode();
    h$ *= 1000003;
    h$ ^= (accessToken == null) ? 0 : accessToken.hashCode();
    return h$;
  }

  static final class Builder extends CreateUpdateRepoRequest.Builder {
    private String name;
    private String uri;
    private String branch;
    private List<String> directories;
    private EncryptedValue accessToken;
    Builder() {
    }
    @Override
    public CreateUpdateRepoRequest.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public CreateUpdateRepoRequest.Builder uri(String uri) {
      if (uri == null) {
        throw new NullPointerException("Null uri");
      }
      this.uri = uri;
      return this;
    }
    /**
     * No null check, unlike name, uri and directories, because branch may legitimately be absent.
     */
    @Override
    public CreateUpdateRepoRequest.Builder branch(@Nullable String branch) {
      this.branch = branch;
      return this;
    }
    @Override
    public CreateUpdateRepoRequest.Builder directories(List<String> directories) {
      if (directories == null) {
        throw new NullPointerException("Null directories");
      }
      this.directories = directories;
      return this;
    }
    @Override
    public CreateUpdateRepoRequest.Builder accessToken(@Nullable EncryptedValue accessToken) {
      this.accessToken = accessToken;
      return this;
    }
    @Override
    public CreateUpdateRepoRequest build() {
      // Only name, uri and directories are checked, so a request with no branch and no token still
      // builds; with none set the message is "Missing required properties: name uri directories".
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
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CreateUpdateRepoRequest(
          this.name,
          this.uri,
          this.branch,
          this.directories,
          this.accessToken);
    }
  }
}
