/*
 * Immutable license token implementation together with the builder that LicenseToken.builder
 * returns. Each builder setter rejects null and records one property, and build creates a token
 * only once all seven properties are set, otherwise listing the missing ones. Tokens keep their
 * fields fixed after that. They expose the fields to Jackson under the FIELD_ names, and use all
 * seven of them for equals, hashCode and toString.
 */
package org.zennoren.plugins.license.token;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.time.ZonedDateTime;

import org.zennoren.plugins.license.api.Licensee;
import org.jspecify.annotations.Nullable;

final class AutoValue_LicenseToken extends LicenseToken {

  @NotNull
  private final String id;

  @NotNull
  private final String issuer;

  @NotNull
  private final String subject;

  @NotNull
  private final Licensee audience;

  @NotNull
  private final ZonedDateTime issueDate;

  @NotNull
  private final ZonedDateTime expirationDate;

  @NotNull
  private final ZonedDateTime notBeforeDate;

  /**
   * Private, so within this class only the nested Builder can call it, and it does so only after
   * confirming every argument is set.
   */
  private AutoValue_LicenseToken(
      @NotNull String id,
      @NotNull String issuer,
      @NotNull String subject,
      @NotNull Licensee audience,
      @NotNull ZonedDateTime issueDate,
      @NotNull ZonedDateTime expirationDate,
      @NotNull ZonedDateTime notBeforeDate) {
    this.id = id;
    this.issuer = issuer;
    this.subject = subject;
    this.audience = audience;
    this.issueDate = issueDate;
    this.expirationDate = expirationDate;
    this.notBeforeDate = notBeforeDate;
  }

  @JsonProperty(LicenseToken.FIELD_ID)
  @NotNull
  @Override
  public String id() {
    return id;
  }

  @JsonProperty(LicenseToken.FIELD_ISSUER)
  @NotNull
  @Override
  public String issuer() {
    return issuer;
  }

  @JsonProperty(LicenseToken.FIELD_SUBJECT)
  @NotNull
  @Override
  public String subject() {
    return subject;
  }

  @JsonProperty(LicenseToken.FIELD_AUDIENCE)
  @NotNull
  @Override
  public Licensee audience() {
    return audience;
  }

  @JsonProperty(LicenseToken.FIELD_ISSUE_DATE)
  @NotNull
  @Override
  public ZonedDateTime issueDate() {
    return issueDate;
  }

  @JsonProperty(LicenseToken.FIELD_EXPIRATION_DATE)
  @NotNull
  @Override
  public ZonedDateTime expirationDate() {
    return expirationDate;
  }

  @JsonProperty(LicenseToken.FIELD_NOT_BEFORE_DATE)
  @NotNull
  @Override
  public ZonedDateTime notBeforeDate() {
    return notBeforeDate;
  }

  /**
   * Lists every field in declaration order, with audience shown through its own toString.
   */
  @Override
  public String toString() {
    return "LicenseToken{"
        + "id=" + id + ", "
        + "issuer=" + issuer + ", "
        + "subject=" + subject + ", "
        + "audience=" + audience + ", "
        + "issueDate=" + issueDate + ", "
        + "expirationDate=" + expirationDate + ", "
        + "notBeforeDate=" + notBeforeDate
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares field by field against any LicenseToken through its accessors; calling equals
    // directly on this token's fields needs no null guard because build ensured all of them are
    // set.
    if (o instanceof LicenseToken) {
      LicenseToken that = (LicenseToken) o;
      return this.id.equals(that.id())
          && this.issuer.equals(that.issuer())
          && this.subject.equals(that.subject())
          && this.audience.equals(that.audience())
          && this.issueDate.equals(that.issueDate())
          && this.expirationDate.equals(that.expirationDate())
          && this.notBeforeDate.equals(that.notBeforeDate());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same multiply-by-1000003-then-XOR mix as the other value types, over all seven fields in
    // order; each hashCode is called directly because the fields are non-null.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= issuer.hashCode();
    h$ *= 1000003;
    h$ ^= subject.hashCode();
    h$ *= 1000003;
    h$ ^= audience.hashCode();
    h$ *= 1000003;
    h$ ^= issueDate.hashCode();
    h$ *= 1000003;
    h$ ^= expirationDate.hashCode();
    h$ *= 1000003;
    h$ ^= notBeforeDate.hashCode();
    return h$;
  }

  static final class Builder extends LicenseToken.Builder {
    @NotNull
    private @Nullable String id;
    @NotNull
    private @Nullable String issuer;
    @NotNull
    private @Nullable String subject;
    @NotNull
    private @Nullable Licensee audience;
    @NotNull
    private @Nullable ZonedDateTime issueDate;
    @NotNull
    private @Nullable ZonedDateTime expirationDate;
    @NotNull
    private @Nullable ZonedDateTime notBeforeDate;
    /**
     * Fails fast with a NullPointerException naming the property, so a null surfaces at the call
     * rather than later in build; the other setters follow the same pattern and return this for
     * chaining.
     */
    @Override
    public LicenseToken.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public LicenseToken.Builder issuer(String issuer) {
      if (issuer == null) {
        throw new NullPointerException("Null issuer");
      }
      this.issuer = issuer;
      return this;
    }
    @Override
    public LicenseToken.Builder subject(String subject) {
      if (subject == null) {
        throw new NullPointerException("Null subject");
      }
      this.subject = subject;
      return this;
    }
    @Override
    public LicenseToken.Builder audience(Licensee audience) {
      if (audience == null) {
        throw new NullPointerException("Null audience");
      }
      this.audience = audience;
      return this;
    }
    @Override
    public LicenseToken.Builder issueDate(ZonedDateTime issueDate) {
      if (issueDate == null) {
        throw new NullPointerException("Null issueDate");
      }
      this.issueDate = issueDate;
      return this;
    }
    @Override
    public LicenseToken.Builder expirationDate(ZonedDateTime expirationDate) {
      if (expirationDate == null) {
        throw new NullPointerException("Null expirationDate");
      }
      this.expirationDate = expirationDate;
      return this;
    }
    @Override
    public LicenseToken.Builder notBeforeDate(ZonedDateTime notBeforeDate) {
      if (notBeforeDate == null) {
        throw new NullPointerException("Null notBeforeDate");
      }
      this.notBeforeDate = notBeforeDate;
      return this;
    }
    @Override
    public LicenseToken build() {
      // Fast path: with every property set, the token is constructed; otherwise control falls
      // through to report which properties are missing.
      if (id != null
          && issuer != null
          && subject != null
          && audience != null
          && issueDate != null
          && expirationDate != null
          && notBeforeDate != null) {
        return new AutoValue_LicenseToken(
            this.id,
            this.issuer,
            this.subject,
            this.audience,
            this.issueDate,
            this.expirationDate,
            this.notBeforeDate);
      }
      // Collects every unset property, each with a leading space; for example, with only issuer
      // and audience unset, the message becomes "Missing required properties: issuer audience".
      StringBuilder missing = new StringBuilder();
      if (id == null) {
        missing.append(" id");
      }
      if (issuer == null) {
        missing.append(" issuer");
      }
      if (subject == null) {
        missing.append(" subject");
      }
      if (audience == null) {
        missing.append(" audience");
      }
      if (issueDate == null) {
        missing.append(" issueDate");
      }
      if (expirationDate == null) {
        missing.append(" expirationDate");
      }
      if (notBeforeDate == null) {
        missing.append(" notBeforeDate");
      }
      // No token is created, and the builder keeps the values already set, so the missing setters
      // can be called and build retried.
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
