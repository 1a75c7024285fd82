/*
 * Holds one contract record as an immutable value and builds it through a chained Builder that
 * enforces which properties are required. Each required setter rejects null, and build() checks
 * all seven required properties at once before calling the private constructor, so every instance
 * has non-null values except id and the two encrypted keystore fields. toBuilder() seeds a new
 * Builder with every current value, which is how callers get a modified copy, such as adding the
 * database id after an insert. equals and hashCode cover all ten properties, and the Jackson and
 * MongoJack annotations on the accessors set the stored field names.
 */
package org.zennoren.plugins.license.drawdown.contract;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.license.api.claims.Entitlement;
import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_ContractDto extends ContractDto {

  /**
   * Null until the record has been inserted; ContractDbService.save attaches the Mongo id
   * afterwards through toBuilder().id(...).
   */
  private final @Nullable String id;

  private final String tokenSubject;

  private final String activationToken;

  /**
   * Both lists are kept as the same references passed to the builder, so later changes to the
   * caller's list show through this instance.
   */
  private final List<Entitlement> entitlementsRemaining;

  private final List<String> licenseIds;

  private final @Nullable String encryptedKeystoreValue;

  private final @Nullable String encryptedKeystoreSalt;

  private final ZonedDateTime startDate;

  private final ZonedDateTime endDate;

  private final String companyName;

  /**
   * Reached only from Builder.build(), which has already checked the required properties, so no
   * null checks are repeated here.
   */
  private AutoValue_ContractDto(
      @Nullable String id,
      String tokenSubject,
      String activationToken,
      List<Entitlement> entitlementsRemaining,
      List<String> licenseIds,
      @Nullable String encryptedKeystoreValue,
      @Nullable String encryptedKeystoreSalt,
      ZonedDateTime startDate,
      ZonedDateTime endDate,
      String companyName) {
    this.id = id;
    this.tokenSubject = tokenSubject;
    this.activationToken = activationToken;
    this.entitlementsRemaining = entitlementsRemaining;
    this.licenseIds = licenseIds;
    this.encryptedKeystoreValue = encryptedKeystoreValue;
    this.encryptedKeystoreSalt = encryptedKeystoreSalt;
    this.startDate = startDate;
    this.endDate = endDate;
    this.companyName = companyName;
  }

  /**
   * Serialized under the key _id; the ObjectId annotation keeps it a hex string in Java while it
   * is stored as a Mongo ObjectId.
   */
  @Override
  @JsonProperty(FIELD_OBJECT_ID)
  @Id
  @ObjectId
  public @Nullable String id() {
    return id;
  }

  @Override
  @JsonProperty(FIELD_TOKEN_SUBJECT)
  public String tokenSubject() {
    return tokenSubject;
  }

  @Override
  @JsonProperty(FIELD_ACTIVATION_TOKEN)
  public String activationToken() {
    return activationToken;
  }

  @Override
  @JsonProperty(FIELD_ENTITLEMENTS_REMAINING)
  public List<Entitlement> entitlementsRemaining() {
    return entitlementsRemaining;
  }

  @Override
  @JsonProperty(FIELD_LICENSE_IDS)
  public List<String> licenseIds() {
    return licenseIds;
  }

  @Override
  @JsonProperty(FIELD_ENCRYPTED_KEYSTORE_VALUE)
  public @Nullable String encryptedKeystoreValue() {
    return encryptedKeystoreValue;
  }

  @Override
  @JsonProperty(FIELD_ENCRYPTED_KEYSTORE_SALT)
  public @Nullable String encryptedKeystoreSalt() {
    return encryptedKeystoreSalt;
  }

  @Override
  @JsonProperty(FIELD_START_DATE)
  public ZonedDateTime startDate() {
    return startDate;
  }

  @Override
  @JsonProperty(FIELD_END_DATE)
  public ZonedDateTime endDate() {
    return endDate;
  }

  @Override
  @JsonProperty(FIELD_COMPANY_NAME)
  public String companyName() {
    return companyName;
  }

  /**
   * Lists all ten properties in declaration order; null fields print as "null".
   */
  @Override
  public String toString() {
    return "ContractDto{"
        + "id=" + id + ", "
        + "tokenSubject=" + tokenSubject + ", "
        + "activationToken=" + activationToken + ", "
        + "entitlementsRemaining=" + entitlementsRemaining + ", "
        + "licenseIds=" + licenseIds + ", "
        + "encryptedKeystoreValue=" + encryptedKeystoreValue + ", "
        + "encryptedKeystoreSalt=" + encryptedKeystoreSalt + ", "
        + "startDate=" + startDate + ", "
        + "endDate=" + endDate + ", "
        + "companyName=" + companyName
        + "}";
  }

  /**
   * Accepts any ContractDto, not only this class, and compares through the other object's
   * accessors; the three nullable fields use a null-aware check, so two unsaved contracts with
   * otherwise equal values are equal.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ContractDto) {
      ContractDto that = (ContractDto) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.tokenSubject.equals(that.tokenSubject())
          && this.activationToken.equals(that.activationToken())
          && this.entitlementsRemaining.equals(that.entitlementsRemaining())
          && this.licenseIds.equals(that.licenseIds())
          && (this.encryptedKeystoreValue == null ? that.encryptedKeystoreValue() == null : this.encryptedKeystoreValue.equals(that.encryptedKeystoreValue()))
          && (this.encryptedKeystoreSalt == null ? that.encryptedKeystoreSalt() == null : this.encryptedKeystoreSalt.equals(that.encryptedKeystoreSalt()))
          && this.startDate.equals(that.startDate())
          && this.endDate.equals(that.endDate())
          && this.companyName.equals(that.companyName());
    }
    return false;
  }

  /**
   * Folds each property into h by multiplying by 1000003 and then XORing in its hash, in the same
   * order as equals; a null contributes 0. For example, an unsaved contract starts with h = 1 *
   * 1000003 = 1000003, and XOR 0 for the null id leaves 1000003. The following multiplications
   * overflow int and wrap, which does not affect equal objects getting equal hashes.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (id == null) ? 0 : id.hashCode();
    h *= 1000003;
    h ^= tokenSubject.hashCode();
    h *= 1000003;
    h ^= activationToken.hashCode();
    h *= 1000003;
    h ^= entitlementsRemaining.hashCode();
    h *= 1000003;
    h ^= licenseIds.hashCode();
    h *= 1000003;
    h ^= (encryptedKeystoreValue == null) ? 0 : encryptedKeystoreValue.hashCode();
    h *= 1000003;
    h ^= (encryptedKeystoreSalt == null) ? 0 : encryptedKeystoreSalt.hashCode();
    h *= 1000003;
    h ^= startDate.hashCode();
    h *= 1000003;
    h ^= endDate.hashCode();
    h *= 1000003;
    h ^= companyName.hashCode();
    return h;
  }

  /**
   * Copies all ten current values into a new Builder, so changing one property and calling build()
   * yields a new instance and leaves this one unchanged.
   */
  @Override
  public ContractDto.Builder toBuilder() {
    return new AutoValue_ContractDto.Builder(this);
  }

  static final class Builder extends ContractDto.Builder {
    /**
     * Every field starts null; required ones are only checked in build(), so a builder left
     * incomplete fails there rather than when it is created.
     */
    private String id;
    private @Nullable String tokenSubject;
    private @Nullable String activationToken;
    private @Nullable List<Entitlement> entitlementsRemaining;
    private @Nullable List<String> licenseIds;
    private String encryptedKeystoreValue;
    private String encryptedKeystoreSalt;
    private @Nullable ZonedDateTime startDate;
    private @Nullable ZonedDateTime endDate;
    private @Nullable String companyName;
    Builder() {
    }
    /**
     * Used by toBuilder(); takes every value from the source's accessors, including a null id or
     * null keystore fields.
     */
    Builder(ContractDto source) {
      this.id = source.id();
      this.tokenSubject = source.tokenSubject();
      this.activationToken = source.activationToken();
      this.entitlementsRemaining = source.entitlementsRemaining();
      this.licenseIds = source.licenseIds();
      this.encryptedKeystoreValue = source.encryptedKeystoreValue();
      this.encryptedKeystoreSalt = source.encryptedKeystoreSalt();
      this.startDate = source.startDate();
      this.endDate = source.endDate();
      this.companyName = source.companyName();
    }
    /**
     * No null check here: id, encryptedKeystoreValue and encryptedKeystoreSalt are the optional
     * properties and may be set back to null.
     */
    @Override
    public ContractDto.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public ContractDto.Builder tokenSubject(String tokenSubject) {
      // Required properties fail at once with a NullPointerException naming the property, before
      // build() is reached.
      if (tokenSubject == null) {
        throw new NullPointerException("Null tokenSubject");
      }
      this.tokenSubject = tokenSubject;
      return this;
    }
    @Override
    public ContractDto.Builder activationToken(String activationToken) {
      if (activationToken == null) {
        throw new NullPointerException("Null activationToken");
      }
      this.activationToken = activationToken;
      return this;
    }
    @Override
    public ContractDto.Builder entitlementsRemaining(List<Entitlement> entitlementsRemaining) {
      if (entitlementsRemaining == null) {
        throw new NullPointerException("Null entitlementsRemaining");
      }
      this.entitlementsRemaining = entitlementsRemaining;
      return this;
    }
    @Override
    public ContractDto.Builder licenseIds(List<String> licenseIds) {
      if (licenseIds == null) {
        throw new NullPointerException("Null licenseIds");
      }
      this.licenseIds = licenseIds;
      return this;
    }
    @Override
    public ContractDto.Builder encryptedKeystoreValue(String encryptedKeystoreValue) {
      this.encryptedKeystoreValue = encryptedKeystoreValue;
      return this;
    }
    @Override
    public ContractDto.Builder encryptedKeystoreSalt(String encryptedKeystoreSalt) {
      this.encryptedKeystoreSalt = encryptedKeystoreSalt;
      return this;
    }
    @Override
    public ContractDto.Builder startDate(ZonedDateTime startDate) {
      if (startDate == null) {
        throw new NullPointerException("Null startDate");
      }
      this.startDate = startDate;
      return this;
    }
    @Override
    public ContractDto.Builder endDate(ZonedDateTime endDate) {
      if (endDate == null) {
        throw new NullPointerException("Null endDate");
      }
      this.endDate = endDate;
      return this;
    }
    @Override
    public ContractDto.Builder companyName(String companyName) {
      if (companyName == null) {
        throw new NullPointerException("Null companyName");
      }
      this.companyName = companyName;
      return this;
    }
    @Override
    public ContractDto build() {
      // Any required property still unset stops the build; id and the two keystore fields are not
      // checked.
      if (tokenSubject == null
          || activationToken == null
          || entitlementsRemaining == null
          || licenseIds == null
          || startDate == null
          || endDate == null
          || companyName == null) {
        // Names every missing property, not only the first. For example, a builder with only
        // tokenSubject and activationToken set throws "Missing required properties:
        // entitlementsRemaining licenseIds startDate endDate companyName".
        StringBuilder missing = new StringBuilder();
        if (tokenSubject == null) {
          missing.append(" tokenSubject");
        }
        if (activationToken == null) {
          missing.append(" activationToken");
        }
        if (entitlementsRemaining == null) {
          missing.append(" entitlementsRemaining");
        }
        if (licenseIds == null) {
          missing.append(" licenseIds");
        }
        if (startDate == null) {
          missing.append(" startDate");
        }
        if (endDate == null) {
          missing.append(" endDate");
        }
        if (companyName == null) {
          missing.append(" companyName");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ContractDto(
          this.id,
          this.tokenSubject,
          this.activationToken,
          this.entitlementsRemaining,
          this.licenseIds,
          this.encryptedKeystoreValue,
          this.encryptedKeystoreSalt,
          this.startDate,
          this.endDate,
          this.companyName);
    }
  }

}
