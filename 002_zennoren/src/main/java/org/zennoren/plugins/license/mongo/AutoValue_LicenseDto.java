/*
 * Holds an immutable LicenseDto and the Builder that creates it. Instances come only from
 * Builder.build(), which refuses to run while any of the five required properties is unset.
 * toBuilder() copies every field into a new Builder, so a changed copy keeps every value that is
 * not overridden. equals and hashCode cover all seven properties and treat the two nullable ones,
 * id and contractId, the same way: two nulls match and a null hashes to 0.
 */
package org.zennoren.plugins.license.mongo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_LicenseDto extends LicenseDto {

  private final @Nullable String id;

  private final String licenseId;

  private final String subject;

  private final ZonedDateTime expirationDate;

  private final ZonedDateTime issuedAt;

  private final String license;

  private final @Nullable String contractId;

  /**
   * Private, so only the nested Builder can call it, and only after build() has checked the
   * required properties.
   */
  private AutoValue_LicenseDto(
      @Nullable String id,
      String licenseId,
      String subject,
      ZonedDateTime expirationDate,
      ZonedDateTime issuedAt,
      String license,
      @Nullable String contractId) {
    this.id = id;
    this.licenseId = licenseId;
    this.subject = subject;
    this.expirationDate = expirationDate;
    this.issuedAt = issuedAt;
    this.license = license;
    this.contractId = contractId;
  }

  /**
   * The document key: it is read and written as "_id", stored in MongoDB as an ObjectId and
   * exposed here as its hex string.
   */
  @Override
  @JsonProperty(FIELD_OBJECT_ID)
  @Id
  @ObjectId
  public @Nullable String id() {
    return id;
  }

  @Override
  @JsonProperty(FIELD_LICENSE_ID)
  public String licenseId() {
    return licenseId;
  }

  @Override
  @JsonProperty(FIELD_SUBJECT)
  public String subject() {
    return subject;
  }

  @Override
  @JsonProperty(FIELD_EXPIRATION_DATE)
  public ZonedDateTime expirationDate() {
    return expirationDate;
  }

  @Override
  @JsonProperty(FIELD_ISSUED_AT)
  public ZonedDateTime issuedAt() {
    return issuedAt;
  }

  @Override
  @JsonProperty(FIELD_LICENSE)
  public String license() {
    return license;
  }

  @Override
  @JsonProperty(FIELD_CONTRACT_ID)
  public @Nullable String contractId() {
    return contractId;
  }

  @Override
  public String toString() {
    return "LicenseDto{"
        + "id=" + id + ", "
        + "licenseId=" + licenseId + ", "
        + "subject=" + subject + ", "
        + "expirationDate=" + expirationDate + ", "
        + "issuedAt=" + issuedAt + ", "
        + "license=" + license + ", "
        + "contractId=" + contractId
        + "}";
  }

  /**
   * Accepts any LicenseDto and reads the other side through its accessors. ZonedDateTime.equals
   * also compares the zone, so 12:00Z and 13:00+01:00, the same instant, make two licenses
   * unequal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LicenseDto) {
      LicenseDto that = (LicenseDto) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.licenseId.equals(that.licenseId())
          && this.subject.equals(that.subject())
          && this.expirationDate.equals(that.expirationDate())
          && this.issuedAt.equals(that.issuedAt())
          && this.license.equals(that.license())
          && (this.contractId == null ? that.contractId() == null : this.contractId.equals(that.contractId()));
    }
    return false;
  }

  /**
   * Multiplies by 1000003 and XORs in each field in declaration order, letting int overflow wrap.
   * A null id or contractId adds 0, which keeps the result consistent with equals.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= licenseId.hashCode();
    h$ *= 1000003;
    h$ ^= subject.hashCode();
    h$ *= 1000003;
    h$ ^= expirationDate.hashCode();
    h$ *= 1000003;
    h$ ^= issuedAt.hashCode();
    h$ *= 1000003;
    h$ ^= license.hashCode();
    h$ *= 1000003;
    h$ ^= (contractId == null) ? 0 : contractId.hashCode();
    return h$;
  }

  @Override
  public LicenseDto.Builder toBuilder() {
    return new AutoValue_LicenseDto.Builder(this);
  }

  /**
   * Every field is nullable here, so build() can tell a property that was never set from one that
   * was.
   */
  static final class Builder extends LicenseDto.Builder {
    private @Nullable String id;
    private @Nullable String licenseId;
    private @Nullable String subject;
    private @Nullable ZonedDateTime expirationDate;
    private @Nullable ZonedDateTime issuedAt;
    private @Nullable String license;
    private @Nullable String contractId;
    Builder() {
    }
    /**
     * Copies all seven values, so build() on a builder made by toBuilder() succeeds unless a
     * setter is given bad input.
     */
    Builder(LicenseDto source) {
      this.id = source.id();
      this.licenseId = source.licenseId();
      this.subject = source.subject();
      this.expirationDate = source.expirationDate();
      this.issuedAt = source.issuedAt();
      this.license = source.license();
      this.contractId = source.contractId();
    }
    /**
     * No null check: a license that is not yet stored has no document id, and the id can stay
     * unset.
     */
    @Override
    public LicenseDto.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public LicenseDto.Builder licenseId(String licenseId) {
      if (licenseId == null) {
        throw new NullPointerException("Null licenseId");
      }
      this.licenseId = licenseId;
      return this;
    }
    @Override
    public LicenseDto.Builder subject(String subject) {
      if (subject == null) {
        throw new NullPointerException("Null subject");
      }
      this.subject = subject;
      return this;
    }
    @Override
    public LicenseDto.Builder expirationDate(ZonedDateTime expirationDate) {
      if (expirationDate == null) {
        throw new NullPointerException("Null expirationDate");
      }
      this.expirationDate = expirationDate;
      return this;
    }
    @Override
    public LicenseDto.Builder issuedAt(ZonedDateTime issuedAt) {
      if (issuedAt == null) {
        throw new NullPointerException("Null issuedAt");
      }
      this.issuedAt = issuedAt;
      return this;
    }
    @Override
    public LicenseDto.Builder license(String license) {
      if (license == null) {
        throw new NullPointerException("Null license");
      }
      this.license = license;
      return this;
    }
    /**
     * The contract id is optional and may be cleared by passing null.
     */
    @Override
    public LicenseDto.Builder contractId(@Nullable String contractId) {
      this.contractId = contractId;
      return this;
    }
    @Override
    public LicenseDto build() {
      // Names every missing property, not only the first. For example, with only licenseId and
      // subject set, the message reads "Missing required properties: expirationDate issuedAt
      // license".
      if (this.licenseId == null
          || this.subject == null
          || this.expirationDate == null
          || this.issuedAt == null
          || this.license == null) {
        StringBuilder missing = new StringBuilder();
        if (this.licenseId == null) {
          missing.append(" licenseId");
        }
        if (this.subject == null) {
          missing.append(" subject");
        }
        if (this.expirationDate == null) {
          missing.append(" expirationDate");
        }
        if (this.issuedAt == null) {
          missing.append(" issuedAt");
        }
        if (this.license == null) {
          missing.append(" license");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LicenseDto(
          this.id,
          this.licenseId,
          this.subject,
          this.expirationDate,
          this.issuedAt,
          this.license,
          this.contractId);
    }
  }

}
