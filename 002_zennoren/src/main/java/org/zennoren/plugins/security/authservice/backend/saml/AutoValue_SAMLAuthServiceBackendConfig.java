/*
 * Holds one immutable set of SAML backend settings: the identity provider's entity ID, metadata
 * URL and refresh policy, SSO and logout endpoints for POST and redirect bindings, certificates
 * and user-attribute names, plus the service provider's base URL, entity ID, credentials,
 * preferred response binding and maximum authn request age. Instances are made only through the
 * nested Builder, whose build() checks the nine required properties before calling the private
 * constructor. toBuilder() goes the other way, seeding a Builder from an existing value so that a
 * few settings can be changed and a new value built. Accessors carry snake_case Jackson property
 * names, and equals and hashCode walk all nineteen properties in one fixed order.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Final, package-private implementation of SAMLAuthServiceBackendConfig. After construction every
 * field is non-null: required ones are checked by Builder.build(), and optional ones hold
 * Optional.empty() instead of null. toString, equals and hashCode dereference the fields directly,
 * so they depend on that invariant.
 */
final class AutoValue_SAMLAuthServiceBackendConfig extends SAMLAuthServiceBackendConfig {

  private final String type;

  private final String idpEntityId;

  /**
   * Empty when the builder's setter was never called or was given null; it never holds null
   * itself.
   */
  private final Optional<URI> idpMetadataURL;

  /**
   * Required: build() fails if it was never set.
   */
  private final SAMLAuthServiceBackendConfig.MetadataRefresh idpMetadataRefresh;

  private final Optional<URI> idpSSOServicePOSTBindingURL;

  private final Optional<URI> idpSSOServiceRedirectBindingURL;

  private final Optional<URI> idpLogoutServicePOSTBindingURL;

  private final Optional<URI> idpLogoutServiceRedirectBindingURL;

  /**
   * Stored by reference as handed to the builder, with no copy made here, so later changes to that
   * list also change this value's equals and hashCode results.
   */
  private final List<String> idpCertificates;

  /**
   * Each of the five attribute-name fields follows the same rule: it is absent unless the builder
   * was given a non-null name.
   */
  private final Optional<String> idpUserNameAttribute;

  private final Optional<String> idpEmailAttribute;

  private final Optional<String> idpFirstNameAttribute;

  private final Optional<String> idpLastNameAttribute;

  private final Optional<String> idpFullNameAttribute;

  private final URI spBaseUrl;

  private final String spEntityId;

  /**
   * Shared by reference with the builder, like idpCertificates. An empty list passes every check
   * in this class.
   */
  private final List<SAMLCredential> spCredentials;

  private final SAMLBinding spPreferredSSOResponseBinding;

  /**
   * Any Duration is accepted, including zero or negative values, because no range check happens
   * here.
   */
  private final Duration spMaxAuthnRequestAge;

  /**
   * Private and unchecked: it trusts Builder.build() to have rejected null required values and
   * relies on the builder defaulting the optional ones to Optional.empty(), so it stores each
   * argument as given.
   */
  private AutoValue_SAMLAuthServiceBackendConfig(
      String type,
      String idpEntityId,
      Optional<URI> idpMetadataURL,
      SAMLAuthServiceBackendConfig.MetadataRefresh idpMetadataRefresh,
      Optional<URI> idpSSOServicePOSTBindingURL,
      Optional<URI> idpSSOServiceRedirectBindingURL,
      Optional<URI> idpLogoutServicePOSTBindingURL,
      Optional<URI> idpLogoutServiceRedirectBindingURL,
      List<String> idpCertificates,
      Optional<String> idpUserNameAttribute,
      Optional<String> idpEmailAttribute,
      Optional<String> idpFirstNameAttribute,
      Optional<String> idpLastNameAttribute,
      Optional<String> idpFullNameAttribute,
      URI spBaseUrl,
      String spEntityId,
      List<SAMLCredential> spCredentials,
      SAMLBinding spPreferredSSOResponseBinding,
      Duration spMaxAuthnRequestAge) {
    this.type = type;
    this.idpEntityId = idpEntityId;
    this.idpMetadataURL = idpMetadataURL;
    this.idpMetadataRefresh = idpMetadataRefresh;
    this.idpSSOServicePOSTBindingURL = idpSSOServicePOSTBindingURL;
    this.idpSSOServiceRedirectBindingURL = idpSSOServiceRedirectBindingURL;
    this.idpLogoutServicePOSTBindingURL = idpLogoutServicePOSTBindingURL;
    this.idpLogoutServiceRedirectBindingURL = idpLogoutServiceRedirectBindingURL;
    this.idpCertificates = idpCertificates;
    this.idpUserNameAttribute = idpUserNameAttribute;
    this.idpEmailAttribute = idpEmailAttribute;
    this.idpFirstNameAttribute = idpFirstNameAttribute;
    this.idpLastNameAttribute = idpLastNameAttribute;
    this.idpFullNameAttribute = idpFullNameAttribute;
    this.spBaseUrl = spBaseUrl;
    this.spEntityId = spEntityId;
    this.spCredentials = spCredentials;
    this.spPreferredSSOResponseBinding = spPreferredSSOResponseBinding;
    this.spMaxAuthnRequestAge = spMaxAuthnRequestAge;
  }

  /**
   * Serialized under the JSON key "type". Like every accessor here, it returns the stored field
   * without copying it.
   */
  @Override
  @JsonProperty("type")
  public String type() {
    return type;
  }

  @Override
  @JsonProperty("idp_entity_id")
  public String idpEntityId() {
    return idpEntityId;
  }

  /**
   * Returns an Optional, never null, so callers test isPresent() rather than comparing with null.
   */
  @Override
  @JsonProperty("idp_metadata_url")
  public Optional<URI> idpMetadataURL() {
    return idpMetadataURL;
  }

  @Override
  @JsonProperty("idp_metadata_refresh")
  public SAMLAuthServiceBackendConfig.MetadataRefresh idpMetadataRefresh() {
    return idpMetadataRefresh;
  }

  @Override
  @JsonProperty("idp_sso_service_post_binding_url")
  public Optional<URI> idpSSOServicePOSTBindingURL() {
    return idpSSOServicePOSTBindingURL;
  }

  @Override
  @JsonProperty("idp_sso_service_redirect_binding_url")
  public Optional<URI> idpSSOServiceRedirectBindingURL() {
    return idpSSOServiceRedirectBindingURL;
  }

  @Override
  @JsonProperty("idp_logout_service_post_binding_url")
  public Optional<URI> idpLogoutServicePOSTBindingURL() {
    return idpLogoutServicePOSTBindingURL;
  }

  @Override
  @JsonProperty("idp_logout_service_redirect_binding_url")
  public Optional<URI> idpLogoutServiceRedirectBindingURL() {
    return idpLogoutServiceRedirectBindingURL;
  }

  /**
   * Returns the same list instance the builder received.
   */
  @Override
  @JsonProperty("idp_certificates")
  public List<String> idpCertificates() {
    return idpCertificates;
  }

  @Override
  @JsonProperty("idp_user_name_attribute")
  public Optional<String> idpUserNameAttribute() {
    return idpUserNameAttribute;
  }

  @Override
  @JsonProperty("idp_email_attribute")
  public Optional<String> idpEmailAttribute() {
    return idpEmailAttribute;
  }

  @Override
  @JsonProperty("idp_first_name_attribute")
  public Optional<String> idpFirstNameAttribute() {
    return idpFirstNameAttribute;
  }

  @Override
  @JsonProperty("idp_last_name_attribute")
  public Optional<String> idpLastNameAttribute() {
    return idpLastNameAttribute;
  }

  @Override
  @JsonProperty("idp_full_name_attribute")
  public Optional<String> idpFullNameAttribute() {
    return idpFullNameAttribute;
  }

  /**
   * One of the required properties, so it is never null on a built instance.
   */
  @Override
  @JsonProperty("sp_base_url")
  public URI spBaseUrl() {
    return spBaseUrl;
  }

  @Override
  @JsonProperty("sp_entity_id")
  public String spEntityId() {
    return spEntityId;
  }

  @Override
  @JsonProperty("sp_credentials")
  public List<SAMLCredential> spCredentials() {
    return spCredentials;
  }

  @Override
  @JsonProperty("sp_preferred_sso_response_binding")
  public SAMLBinding spPreferredSSOResponseBinding() {
    return spPreferredSSOResponseBinding;
  }

  /**
   * Serialized as "sp_max_authn_request_age" and holds whatever Duration the builder received.
   */
  @Override
  @JsonProperty("sp_max_authn_request_age")
  public Duration spMaxAuthnRequestAge() {
    return spMaxAuthnRequestAge;
  }

  /**
   * Labels the output with the abstract type's name and lists all nineteen properties in
   * declaration order. Optional fields print in Optional's own form, for example Optional.empty,
   * and the lists print through their own toString.
   */
  @Override
  public String toString() {
    return "SAMLAuthServiceBackendConfig{"
        + "type=" + type + ", "
        + "idpEntityId=" + idpEntityId + ", "
        + "idpMetadataURL=" + idpMetadataURL + ", "
        + "idpMetadataRefresh=" + idpMetadataRefresh + ", "
        + "idpSSOServicePOSTBindingURL=" + idpSSOServicePOSTBindingURL + ", "
        + "idpSSOServiceRedirectBindingURL=" + idpSSOServiceRedirectBindingURL + ", "
        + "idpLogoutServicePOSTBindingURL=" + idpLogoutServicePOSTBindingURL + ", "
        + "idpLogoutServiceRedirectBindingURL=" + idpLogoutServiceRedirectBindingURL + ", "
        + "idpCertificates=" + idpCertificates + ", "
        + "idpUserNameAttribute=" + idpUserNameAttribute + ", "
        + "idpEmailAttribute=" + idpEmailAttribute + ", "
        + "idpFirstNameAttribute=" + idpFirstNameAttribute + ", "
        + "idpLastNameAttribute=" + idpLastNameAttribute + ", "
        + "idpFullNameAttribute=" + idpFullNameAttribute + ", "
        + "spBaseUrl=" + spBaseUrl + ", "
        + "spEntityId=" + spEntityId + ", "
        + "spCredentials=" + spCredentials + ", "
        + "spPreferredSSOResponseBinding=" + spPreferredSSOResponseBinding + ", "
        + "spMaxAuthnRequestAge=" + spMaxAuthnRequestAge
        + "}";
  }

  /**
   * Accepts any SAMLAuthServiceBackendConfig, not only this class, and reads the other side
   * through its accessors, so a different subclass holding the same values compares equal. The
   * comparison stops at the first property that differs. Lists compare element by element in
   * order, so the same certificates in a different order are not equal.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    // Identity shortcut that avoids nineteen comparisons when an object is compared with itself.
    if (o == this) {
      return true;
    }
    if (o instanceof SAMLAuthServiceBackendConfig that) {
      return this.type.equals(that.type())
          && this.idpEntityId.equals(that.idpEntityId())
          && this.idpMetadataURL.equals(that.idpMetadataURL())
          && this.idpMetadataRefresh.equals(that.idpMetadataRefresh())
          && this.idpSSOServicePOSTBindingURL.equals(that.idpSSOServicePOSTBindingURL())
          && this.idpSSOServiceRedirectBindingURL.equals(that.idpSSOServiceRedirectBindingURL())
          && this.idpLogoutServicePOSTBindingURL.equals(that.idpLogoutServicePOSTBindingURL())
          && this.idpLogoutServiceRedirectBindingURL.equals(that.idpLogoutServiceRedirectBindingURL())
          && this.idpCertificates.equals(that.idpCertificates())
          && this.idpUserNameAttribute.equals(that.idpUserNameAttribute())
          && this.idpEmailAttribute.equals(that.idpEmailAttribute())
          && this.idpFirstNameAttribute.equals(that.idpFirstNameAttribute())
          && this.idpLastNameAttribute.equals(that.idpLastNameAttribute())
          && this.idpFullNameAttribute.equals(that.idpFullNameAttribute())
          && this.spBaseUrl.equals(that.spBaseUrl())
          && this.spEntityId.equals(that.spEntityId())
          && this.spCredentials.equals(that.spCredentials())
          && this.spPreferredSSOResponseBinding.equals(that.spPreferredSSOResponseBinding())
          && this.spMaxAuthnRequestAge.equals(that.spMaxAuthnRequestAge());
    }
    // Reached for null and for any object that is not a SAMLAuthServiceBackendConfig.
    return false;
  }

  /**
   * Folds the nineteen property hashes in the same order equals compares them, so equal values
   * always produce equal hashes. Each step multiplies the running value by 1000003 and then XORs
   * in the next hash, with int overflow simply wrapping. Because the multiplication comes before
   * each XOR, position matters: the same two strings swapped between type and idpEntityId
   * generally give a different result.
   */
  @Override
  public int hashCode() {
    // Starting from 1 rather than 0 keeps the first multiplication from collapsing to zero. After
    // the first step h$ is 1000003, and if type hashed to 0 it would stay at 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpEntityId.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpMetadataURL.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpMetadataRefresh.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpSSOServicePOSTBindingURL.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpSSOServiceRedirectBindingURL.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpLogoutServicePOSTBindingURL.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpLogoutServiceRedirectBindingURL.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpCertificates.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpUserNameAttribute.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpEmailAttribute.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpFirstNameAttribute.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpLastNameAttribute.hashCode();
    h$ *= 1000003;
    h$ ^= this.idpFullNameAttribute.hashCode();
    h$ *= 1000003;
    h$ ^= this.spBaseUrl.hashCode();
    h$ *= 1000003;
    h$ ^= this.spEntityId.hashCode();
    h$ *= 1000003;
    h$ ^= this.spCredentials.hashCode();
    h$ *= 1000003;
    h$ ^= this.spPreferredSSOResponseBinding.hashCode();
    h$ *= 1000003;
    h$ ^= this.spMaxAuthnRequestAge.hashCode();
    return h$;
  }

  /**
   * Returns a new Builder preloaded with every property of this instance. Setting values on it
   * never alters this instance, whose fields are final, but both still share the same list
   * objects.
   */
  @Override
  public SAMLAuthServiceBackendConfig.Builder toBuilder() {
    return new AutoValue_SAMLAuthServiceBackendConfig.Builder(this);
  }

  /**
   * Mutable counterpart used to assemble a value. Required properties start as null and are
   * reported by build() if they are still null. Optional properties start as Optional.empty(), so
   * skipping their setters simply leaves them absent.
   */
  static final class Builder extends SAMLAuthServiceBackendConfig.Builder {
    private @Nullable String type;
    private @Nullable String idpEntityId;
    private Optional<URI> idpMetadataURL = Optional.empty();
    private SAMLAuthServiceBackendConfig.@Nullable MetadataRefresh idpMetadataRefresh;
    private Optional<URI> idpSSOServicePOSTBindingURL = Optional.empty();
    private Optional<URI> idpSSOServiceRedirectBindingURL = Optional.empty();
    private Optional<URI> idpLogoutServicePOSTBindingURL = Optional.empty();
    private Optional<URI> idpLogoutServiceRedirectBindingURL = Optional.empty();
    private @Nullable List<String> idpCertificates;
    private Optional<String> idpUserNameAttribute = Optional.empty();
    private Optional<String> idpEmailAttribute = Optional.empty();
    private Optional<String> idpFirstNameAttribute = Optional.empty();
    private Optional<String> idpLastNameAttribute = Optional.empty();
    private Optional<String> idpFullNameAttribute = Optional.empty();
    private @Nullable URI spBaseUrl;
    private @Nullable String spEntityId;
    private @Nullable List<SAMLCredential> spCredentials;
    private @Nullable SAMLBinding spPreferredSSOResponseBinding;
    private @Nullable Duration spMaxAuthnRequestAge;
    /**
     * Starts with all nine required properties unset, so build() throws until each of them has
     * been supplied.
     */
    Builder() {
    }
    /**
     * Copies through the source's accessors, so it works with any SAMLAuthServiceBackendConfig. If
     * the source's required values are non-null, build() succeeds at once with an equal result.
     */
    Builder(SAMLAuthServiceBackendConfig source) {
      this.type = source.type();
      this.idpEntityId = source.idpEntityId();
      this.idpMetadataURL = source.idpMetadataURL();
      this.idpMetadataRefresh = source.idpMetadataRefresh();
      this.idpSSOServicePOSTBindingURL = source.idpSSOServicePOSTBindingURL();
      this.idpSSOServiceRedirectBindingURL = source.idpSSOServiceRedirectBindingURL();
      this.idpLogoutServicePOSTBindingURL = source.idpLogoutServicePOSTBindingURL();
      this.idpLogoutServiceRedirectBindingURL = source.idpLogoutServiceRedirectBindingURL();
      this.idpCertificates = source.idpCertificates();
      this.idpUserNameAttribute = source.idpUserNameAttribute();
      this.idpEmailAttribute = source.idpEmailAttribute();
      this.idpFirstNameAttribute = source.idpFirstNameAttribute();
      this.idpLastNameAttribute = source.idpLastNameAttribute();
      this.idpFullNameAttribute = source.idpFullNameAttribute();
      this.spBaseUrl = source.spBaseUrl();
      this.spEntityId = source.spEntityId();
      this.spCredentials = source.spCredentials();
      this.spPreferredSSOResponseBinding = source.spPreferredSSOResponseBinding();
      this.spMaxAuthnRequestAge = source.spMaxAuthnRequestAge();
    }
    /**
     * Rejects null right away with the message "Null type", so the error surfaces at the faulty
     * call rather than later in build(). The other required setters follow the same pattern with
     * their own property names.
     */
    @Override
    public SAMLAuthServiceBackendConfig.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpEntityId(String idpEntityId) {
      if (idpEntityId == null) {
        throw new NullPointerException("Null idpEntityId");
      }
      this.idpEntityId = idpEntityId;
      return this;
    }
    /**
     * Wraps the argument with Optional.ofNullable, so null is accepted and clears any earlier URL.
     * For example, idpMetadataURL(uri) followed by idpMetadataURL(null) ends with
     * Optional.empty().
     */
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpMetadataURL(@jakarta.annotation.Nullable URI idpMetadataURL) {
      this.idpMetadataURL = Optional.ofNullable(idpMetadataURL);
      return this;
    }
    /**
     * Required, and null is rejected here just as build() would reject an unset value.
     */
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpMetadataRefresh(SAMLAuthServiceBackendConfig.MetadataRefresh idpMetadataRefresh) {
      if (idpMetadataRefresh == null) {
        throw new NullPointerException("Null idpMetadataRefresh");
      }
      this.idpMetadataRefresh = idpMetadataRefresh;
      return this;
    }
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpSSOServicePOSTBindingURL(@jakarta.annotation.Nullable URI idpSSOServicePOSTBindingURL) {
      this.idpSSOServicePOSTBindingURL = Optional.ofNullable(idpSSOServicePOSTBindingURL);
      return this;
    }
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpSSOServiceRedirectBindingURL(@jakarta.annotation.Nullable URI idpSSOServiceRedirectBindingURL) {
      this.idpSSOServiceRedirectBindingURL = Optional.ofNullable(idpSSOServiceRedirectBindingURL);
      return this;
    }
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpLogoutServicePOSTBindingURL(@jakarta.annotation.Nullable URI idpLogoutServicePOSTBindingURL) {
      this.idpLogoutServicePOSTBindingURL = Optional.ofNullable(idpLogoutServicePOSTBindingURL);
      return this;
    }
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpLogoutServiceRedirectBindingURL(@jakarta.annotation.Nullable URI idpLogoutServiceRedirectBindingURL) {
      this.idpLogoutServiceRedirectBindingURL = Optional.ofNullable(idpLogoutServiceRedirectBindingURL);
      return this;
    }
    /**
     * Only null is rejected. An empty list is stored as is, and the list itself is kept rather
     * than copied.
     */
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpCertificates(List<String> idpCertificates) {
      if (idpCertificates == null) {
        throw new NullPointerException("Null idpCertificates");
      }
      this.idpCertificates = idpCertificates;
      return this;
    }
    /**
     * Like the other optional setters, a null name leaves the attribute absent instead of failing.
     */
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpUserNameAttribute(@jakarta.annotation.Nullable String idpUserNameAttribute) {
      this.idpUserNameAttribute = Optional.ofNullable(idpUserNameAttribute);
      return this;
    }
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpEmailAttribute(@jakarta.annotation.Nullable String idpEmailAttribute) {
      this.idpEmailAttribute = Optional.ofNullable(idpEmailAttribute);
      return this;
    }
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpFirstNameAttribute(@jakarta.annotation.Nullable String idpFirstNameAttribute) {
      this.idpFirstNameAttribute = Optional.ofNullable(idpFirstNameAttribute);
      return this;
    }
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpLastNameAttribute(@jakarta.annotation.Nullable String idpLastNameAttribute) {
      this.idpLastNameAttribute = Optional.ofNullable(idpLastNameAttribute);
      return this;
    }
    @Override
    public SAMLAuthServiceBackendConfig.Builder idpFullNameAttribute(@jakarta.annotation.Nullable String idpFullNameAttribute) {
      this.idpFullNameAttribute = Optional.ofNullable(idpFullNameAttribute);
      return this;
    }
    /**
     * Rejects null. The URI is otherwise stored unchecked, so a relative or unusual URI still
     * passes.
     */
    @Override
    public SAMLAuthServiceBackendConfig.Builder spBaseUrl(URI spBaseUrl) {
      if (spBaseUrl == null) {
        throw new NullPointerException("Null spBaseUrl");
      }
      this.spBaseUrl = spBaseUrl;
      return this;
    }
    @Override
    public SAMLAuthServiceBackendConfig.Builder spEntityId(String spEntityId) {
      if (spEntityId == null) {
        throw new NullPointerException("Null spEntityId");
      }
      this.spEntityId = spEntityId;
      return this;
    }
    /**
     * Null is rejected, but an empty credential list is allowed through.
     */
    @Override
    public SAMLAuthServiceBackendConfig.Builder spCredentials(List<SAMLCredential> spCredentials) {
      if (spCredentials == null) {
        throw new NullPointerException("Null spCredentials");
      }
      this.spCredentials = spCredentials;
      return this;
    }
    @Override
    public SAMLAuthServiceBackendConfig.Builder spPreferredSSOResponseBinding(SAMLBinding spPreferredSSOResponseBinding) {
      if (spPreferredSSOResponseBinding == null) {
        throw new NullPointerException("Null spPreferredSSOResponseBinding");
      }
      this.spPreferredSSOResponseBinding = spPreferredSSOResponseBinding;
      return this;
    }
    /**
     * Only null is refused. Zero and negative durations are stored unchanged.
     */
    @Override
    public SAMLAuthServiceBackendConfig.Builder spMaxAuthnRequestAge(Duration spMaxAuthnRequestAge) {
      if (spMaxAuthnRequestAge == null) {
        throw new NullPointerException("Null spMaxAuthnRequestAge");
      }
      this.spMaxAuthnRequestAge = spMaxAuthnRequestAge;
      return this;
    }
    /**
     * Checks the nine required properties in one pass and throws a single exception naming every
     * missing one, instead of stopping at the first. Optional properties can never be missing
     * because they default to empty.
     */
    @Override
    public SAMLAuthServiceBackendConfig build() {
      if (this.type == null
          || this.idpEntityId == null
          || this.idpMetadataRefresh == null
          || this.idpCertificates == null
          || this.spBaseUrl == null
          || this.spEntityId == null
          || this.spCredentials == null
          || this.spPreferredSSOResponseBinding == null
          || this.spMaxAuthnRequestAge == null) {
        // Collects the names in a fixed order with a leading space before each. If type and
        // spEntityId are both unset, the message reads "Missing required properties: type
        // spEntityId".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.idpEntityId == null) {
          missing.append(" idpEntityId");
        }
        if (this.idpMetadataRefresh == null) {
          missing.append(" idpMetadataRefresh");
        }
        if (this.idpCertificates == null) {
          missing.append(" idpCertificates");
        }
        if (this.spBaseUrl == null) {
          missing.append(" spBaseUrl");
        }
        if (this.spEntityId == null) {
          missing.append(" spEntityId");
        }
        if (this.spCredentials == null) {
          missing.append(" spCredentials");
        }
        if (this.spPreferredSSOResponseBinding == null) {
          missing.append(" spPreferredSSOResponseBinding");
        }
        if (this.spMaxAuthnRequestAge == null) {
          missing.append(" spMaxAuthnRequestAge");
        }
        // Signals a builder left in an incomplete state, as distinct from the NullPointerException
        // the setters throw for an explicit null.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments are passed in constructor order, which matches declaration order. The builder
      // stays usable afterwards, and calling build() again yields a separate but equal instance
      // that shares the same lists.
      return new AutoValue_SAMLAuthServiceBackendConfig(
          this.type,
          this.idpEntityId,
          this.idpMetadataURL,
          this.idpMetadataRefresh,
          this.idpSSOServicePOSTBindingURL,
          this.idpSSOServiceRedirectBindingURL,
          this.idpLogoutServicePOSTBindingURL,
          this.idpLogoutServiceRedirectBindingURL,
          this.idpCertificates,
          this.idpUserNameAttribute,
          this.idpEmailAttribute,
          this.idpFirstNameAttribute,
          this.idpLastNameAttribute,
          this.idpFullNameAttribute,
          this.spBaseUrl,
          this.spEntityId,
          this.spCredentials,
          this.spPreferredSSOResponseBinding,
          this.spMaxAuthnRequestAge);
    }
  }

}
