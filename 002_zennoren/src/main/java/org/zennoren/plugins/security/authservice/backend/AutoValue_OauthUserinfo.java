/*
 * Holds one immutable set of user-info claims as twenty final fields: nineteen Optional values
 * plus a map of any further claims. Each field is exposed through an accessor annotated for
 * Jackson output. Instances come only from the nested Builder, which starts either empty or seeded
 * from an existing OauthUserinfo through toBuilder(). build() settles the claims map and then
 * calls the private constructor. equals, hashCode and toString each cover every field in the same
 * fixed order.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

@SuppressWarnings("rawtypes")
final class AutoValue_OauthUserinfo extends OauthUserinfo {

  /**
   * A fresh Builder starts each of these at Optional.empty, so a claim that is never set reads as
   * empty rather than null.
   */
  private final Optional<String> sub;
  private final Optional<String> name;
  private final Optional<String> familyName;
  private final Optional<String> givenName;
  private final Optional<String> middleName;
  private final Optional<String> nickname;
  private final Optional<String> preferredUsername;
  private final Optional<String> profile;
  private final Optional<String> picture;
  private final Optional<String> website;
  private final Optional<String> gender;
  private final Optional<String> birthdate;
  private final Optional<String> zoneinfo;
  private final Optional<String> locale;
  private final Optional<String> updatedAt;
  private final Optional<String> email;
  private final Optional<Boolean> emailVerified;
  /**
   * Unlike the string claims, the builder sets these two with Optional.of, so once a set is given
   * it is present even when that set is empty.
   */
  private final Optional<Set<String>> initialGraylogRoles;
  private final Optional<Set<String>> graylogTeams;
  /**
   * This is a plain map rather than an Optional; build() puts in an empty map when no claims were
   * supplied.
   */
  private final ImmutableMap<String, JsonNode> extraClaims;

  /**
   * Stores each argument as given, with no checks. The only caller is Builder.build(), which
   * supplies non-null values for fields it created itself.
   */
  private AutoValue_OauthUserinfo(
      Optional<String> sub,
      Optional<String> name,
      Optional<String> familyName,
      Optional<String> givenName,
      Optional<String> middleName,
      Optional<String> nickname,
      Optional<String> preferredUsername,
      Optional<String> profile,
      Optional<String> picture,
      Optional<String> website,
      Optional<String> gender,
      Optional<String> birthdate,
      Optional<String> zoneinfo,
      Optional<String> locale,
      Optional<String> updatedAt,
      Optional<String> email,
      Optional<Boolean> emailVerified,
      Optional<Set<String>> initialGraylogRoles,
      Optional<Set<String>> graylogTeams,
      ImmutableMap<String, JsonNode> extraClaims) {
    this.sub = sub;
    this.name = name;
    this.familyName = familyName;
    this.givenName = givenName;
    this.middleName = middleName;
    this.nickname = nickname;
    this.preferredUsername = preferredUsername;
    this.profile = profile;
    this.picture = picture;
    this.website = website;
    this.gender = gender;
    this.birthdate = birthdate;
    this.zoneinfo = zoneinfo;
    this.locale = locale;
    this.updatedAt = updatedAt;
    this.email = email;
    this.emailVerified = emailVerified;
    this.initialGraylogRoles = initialGraylogRoles;
    this.graylogTeams = graylogTeams;
    this.extraClaims = extraClaims;
  }

  /**
   * An accessor annotated without a name is written under its method name, so sub() appears as
   * "sub".
   */
  @JsonProperty
  @Override
  public Optional<String> sub() {
    return sub;
  }

  @JsonProperty
  @Override
  public Optional<String> name() {
    return name;
  }

  /**
   * Claims whose JSON names contain underscores map to camelCase accessors through an explicit
   * name, so familyName() is written as family_name.
   */
  @JsonProperty("family_name")
  @Override
  public Optional<String> familyName() {
    return familyName;
  }

  @JsonProperty("given_name")
  @Override
  public Optional<String> givenName() {
    return givenName;
  }

  @JsonProperty("middle_name")
  @Override
  public Optional<String> middleName() {
    return middleName;
  }

  @JsonProperty
  @Override
  public Optional<String> nickname() {
    return nickname;
  }

  @JsonProperty("preferred_username")
  @Override
  public Optional<String> preferredUsername() {
    return preferredUsername;
  }

  @JsonProperty
  @Override
  public Optional<String> profile() {
    return profile;
  }

  @JsonProperty
  @Override
  public Optional<String> picture() {
    return picture;
  }

  @JsonProperty
  @Override
  public Optional<String> website() {
    return website;
  }

  @JsonProperty
  @Override
  public Optional<String> gender() {
    return gender;
  }

  @JsonProperty
  @Override
  public Optional<String> birthdate() {
    return birthdate;
  }

  @JsonProperty
  @Override
  public Optional<String> zoneinfo() {
    return zoneinfo;
  }

  @JsonProperty
  @Override
  public Optional<String> locale() {
    return locale;
  }

  @JsonProperty("updated_at")
  @Override
  public Optional<String> updatedAt() {
    return updatedAt;
  }

  @JsonProperty
  @Override
  public Optional<String> email() {
    return email;
  }

  @JsonProperty("email_verified")
  @Override
  public Optional<Boolean> emailVerified() {
    return emailVerified;
  }

  /**
   * Returns the same Set instance that was passed to the builder's setter; no copy is taken on the
   * way in.
   */
  @JsonProperty("initial_graylog_roles")
  @Override
  public Optional<Set<String>> initialGraylogRoles() {
    return initialGraylogRoles;
  }

  @JsonProperty("graylog_teams")
  @Override
  public Optional<Set<String>> graylogTeams() {
    return graylogTeams;
  }

  /**
   * Never null after build(), because an unset map is replaced by an empty ImmutableMap.
   */
  @JsonProperty("extra_claims")
  @Override
  public ImmutableMap<String, JsonNode> extraClaims() {
    return extraClaims;
  }

  /**
   * Each Optional prints through its own toString, for example sub=Optional[abc] or
   * sub=Optional.empty. The label is OauthUserinfo rather than this class's own name.
   */
  @Override
  public String toString() {
    return "OauthUserinfo{"
        + "sub=" + sub + ", "
        + "name=" + name + ", "
        + "familyName=" + familyName + ", "
        + "givenName=" + givenName + ", "
        + "middleName=" + middleName + ", "
        + "nickname=" + nickname + ", "
        + "preferredUsername=" + preferredUsername + ", "
        + "profile=" + profile + ", "
        + "picture=" + picture + ", "
        + "website=" + website + ", "
        + "gender=" + gender + ", "
        + "birthdate=" + birthdate + ", "
        + "zoneinfo=" + zoneinfo + ", "
        + "locale=" + locale + ", "
        + "updatedAt=" + updatedAt + ", "
        + "email=" + email + ", "
        + "emailVerified=" + emailVerified + ", "
        + "initialGraylogRoles=" + initialGraylogRoles + ", "
        + "graylogTeams=" + graylogTeams + ", "
        + "extraClaims=" + extraClaims
        +  "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    // Identity returns at once and skips the twenty field comparisons.
    if (o == this) {
      return true;
    }
    // Accepts any OauthUserinfo and reads the other side through its accessors, so an instance of
    // another subclass with matching values compares equal. A null argument fails instanceof and
    // returns false.
    if (o instanceof OauthUserinfo) {
      OauthUserinfo that = (OauthUserinfo) o;
      // The comparisons short-circuit at the first mismatch. Two empty Optionals are equal, so a
      // claim missing on both sides still matches.
      return this.sub.equals(that.sub())
          && this.name.equals(that.name())
          && this.familyName.equals(that.familyName())
          && this.givenName.equals(that.givenName())
          && this.middleName.equals(that.middleName())
          && this.nickname.equals(that.nickname())
          && this.preferredUsername.equals(that.preferredUsername())
          && this.profile.equals(that.profile())
          && this.picture.equals(that.picture())
          && this.website.equals(that.website())
          && this.gender.equals(that.gender())
          && this.birthdate.equals(that.birthdate())
          && this.zoneinfo.equals(that.zoneinfo())
          && this.locale.equals(that.locale())
          && this.updatedAt.equals(that.updatedAt())
          && this.email.equals(that.email())
          && this.emailVerified.equals(that.emailVerified())
          && this.initialGraylogRoles.equals(that.initialGraylogRoles())
          && this.graylogTeams.equals(that.graylogTeams())
          && this.extraClaims.equals(that.extraClaims());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the fields in declaration order by multiplying and then XOR-ing each hash. For
    // example, with sub hashing to 5, after the first field h$ is 1000003 ^ 5 = 1000006. An empty
    // Optional and an empty map each hash to 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.sub.hashCode();
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= this.familyName.hashCode();
    h$ *= 1000003;
    h$ ^= this.givenName.hashCode();
    h$ *= 1000003;
    h$ ^= this.middleName.hashCode();
    h$ *= 1000003;
    h$ ^= this.nickname.hashCode();
    h$ *= 1000003;
    h$ ^= this.preferredUsername.hashCode();
    h$ *= 1000003;
    h$ ^= this.profile.hashCode();
    h$ *= 1000003;
    h$ ^= this.picture.hashCode();
    h$ *= 1000003;
    h$ ^= this.website.hashCode();
    h$ *= 1000003;
    h$ ^= this.gender.hashCode();
    h$ *= 1000003;
    h$ ^= this.birthdate.hashCode();
    h$ *= 1000003;
    h$ ^= this.zoneinfo.hashCode();
    h$ *= 1000003;
    h$ ^= this.locale.hashCode();
    h$ *= 1000003;
    h$ ^= this.updatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.email.hashCode();
    h$ *= 1000003;
    h$ ^= this.emailVerified.hashCode();
    h$ *= 1000003;
    h$ ^= this.initialGraylogRoles.hashCode();
    h$ *= 1000003;
    h$ ^= this.graylogTeams.hashCode();
    h$ *= 1000003;
    h$ ^= this.extraClaims.hashCode();
    // The repeated multiplications overflow int and wrap silently; that is harmless for a hash
    // value.
    return h$;
  }

  @Override
  public OauthUserinfo.Builder toBuilder() {
    // Seeds a new builder with every current value. Later setter calls replace only the builder's
    // own fields, and this instance's fields are final, so it never changes.
    return new AutoValue_OauthUserinfo.Builder(this);
  }

  /**
   * Collects values for one OauthUserinfo. Each setter returns the builder for chaining, and a
   * later call to the same setter replaces the earlier value.
   */
  static final class Builder extends OauthUserinfo.Builder {
    private Optional<String> sub = Optional.empty();
    private Optional<String> name = Optional.empty();
    private Optional<String> familyName = Optional.empty();
    private Optional<String> givenName = Optional.empty();
    private Optional<String> middleName = Optional.empty();
    private Optional<String> nickname = Optional.empty();
    private Optional<String> preferredUsername = Optional.empty();
    private Optional<String> profile = Optional.empty();
    private Optional<String> picture = Optional.empty();
    private Optional<String> website = Optional.empty();
    private Optional<String> gender = Optional.empty();
    private Optional<String> birthdate = Optional.empty();
    private Optional<String> zoneinfo = Optional.empty();
    private Optional<String> locale = Optional.empty();
    private Optional<String> updatedAt = Optional.empty();
    private Optional<String> email = Optional.empty();
    private Optional<Boolean> emailVerified = Optional.empty();
    private Optional<Set<String>> initialGraylogRoles = Optional.empty();
    private Optional<Set<String>> graylogTeams = Optional.empty();
    /**
     * The setter fills extraClaims, while extraClaimsBuilder() moves any existing map into this
     * builder and clears extraClaims. Until build(), at most one of the two is non-null.
     */
    private ImmutableMap.@Nullable Builder<String, JsonNode> extraClaimsBuilder$;
    private @Nullable ImmutableMap<String, JsonNode> extraClaims;
    Builder() {
    }
    @SuppressWarnings("rawtypes")
    Builder(OauthUserinfo source) {
      this.sub = source.sub();
      this.name = source.name();
      this.familyName = source.familyName();
      this.givenName = source.givenName();
      this.middleName = source.middleName();
      this.nickname = source.nickname();
      this.preferredUsername = source.preferredUsername();
      this.profile = source.profile();
      this.picture = source.picture();
      this.website = source.website();
      this.gender = source.gender();
      this.birthdate = source.birthdate();
      this.zoneinfo = source.zoneinfo();
      this.locale = source.locale();
      this.updatedAt = source.updatedAt();
      this.email = source.email();
      this.emailVerified = source.emailVerified();
      this.initialGraylogRoles = source.initialGraylogRoles();
      this.graylogTeams = source.graylogTeams();
      this.extraClaims = source.extraClaims();
    }
    @Override
    public OauthUserinfo.Builder sub(@javax.annotation.Nullable String sub) {
      this.sub = Optional.ofNullable(sub);
      return this;
    }
    @Override
    public OauthUserinfo.Builder name(@javax.annotation.Nullable String name) {
      this.name = Optional.ofNullable(name);
      return this;
    }
    @Override
    public OauthUserinfo.Builder familyName(@javax.annotation.Nullable String familyName) {
      this.familyName = Optional.ofNullable(familyName);
      return this;
    }
    @Override
    public OauthUserinfo.Builder givenName(@javax.annotation.Nullable String givenName) {
      this.givenName = Optional.ofNullable(givenName);
      return this;
    }
    @Override
    public OauthUserinfo.Builder middleName(@javax.annotation.Nullable String middleName) {
      this.middleName = Optional.ofNullable(middleName);
      return this;
    }
    @Override
    public OauthUserinfo.Builder nickname(@javax.annotation.Nullable String nickname) {
      this.nickname = Optional.ofNullable(nickname);
      return this;
    }
    @Override
    public OauthUserinfo.Builder preferredUsername(@javax.annotation.Nullable String preferredUsername) {
      this.preferredUsername = Optional.ofNullable(preferredUsername);
      return this;
    }
    @Override
    public OauthUserinfo.Builder profile(@javax.annotation.Nullable String profile) {
      this.profile = Optional.ofNullable(profile);
      return this;
    }
    @Override
    public OauthUserinfo.Builder picture(@javax.annotation.Nullable String picture) {
      this.picture = Optional.ofNullable(picture);
      return this;
    }
    @Override
    public OauthUserinfo.Builder website(@javax.annotation.Nullable String website) {
      this.website = Optional.ofNullable(website);
      return this;
    }
    @Override
    public OauthUserinfo.Builder gender(@javax.annotation.Nullable String gender) {
      this.gender = Optional.ofNullable(gender);
      return this;
    }
    @Override
    public OauthUserinfo.Builder birthdate(@javax.annotation.Nullable String birthdate) {
      this.birthdate = Optional.ofNullable(birthdate);
      return this;
    }
    @Override
    public OauthUserinfo.Builder zoneinfo(@javax.annotation.Nullable String zoneinfo) {
      this.zoneinfo = Optional.ofNullable(zoneinfo);
      return this;
    }
    @Override
    public OauthUserinfo.Builder locale(@javax.annotation.Nullable String locale) {
      this.locale = Optional.ofNullable(locale);
      return this;
    }
    @Override
    public OauthUserinfo.Builder updatedAt(@javax.annotation.Nullable String updatedAt) {
      this.updatedAt = Optional.ofNullable(updatedAt);
      return this;
    }
    @Override
    public OauthUserinfo.Builder email(@javax.annotation.Nullable String email) {
      this.email = Optional.ofNullable(email);
      return this;
    }
    @Override
    public OauthUserinfo.Builder emailVerified(@javax.annotation.Nullable Boolean emailVerified) {
      this.emailVerified = Optional.ofNullable(emailVerified);
      return this;
    }
    @Override
    public OauthUserinfo.Builder initialGraylogRoles(Set<String> initialGraylogRoles) {
      this.initialGraylogRoles = Optional.of(initialGraylogRoles);
      return this;
    }
    @Override
    public OauthUserinfo.Builder graylogTeams(Set<String> graylogTeams) {
      this.graylogTeams = Optional.of(graylogTeams);
      return this;
    }
    @Override
    public OauthUserinfo.Builder extraClaims(Map<String, JsonNode> extraClaims) {
      if (extraClaimsBuilder$ != null) {
        throw new IllegalStateException("Cannot set extraClaims after calling extraClaimsBuilder()");
      }
      this.extraClaims = ImmutableMap.copyOf(extraClaims);
      return this;
    }
    @Override
    ImmutableMap.Builder<String, JsonNode> extraClaimsBuilder() {
      if (extraClaimsBuilder$ == null) {
        if (extraClaims == null) {
          extraClaimsBuilder$ = ImmutableMap.builder();
        } else {
          extraClaimsBuilder$ = ImmutableMap.builder();
          extraClaimsBuilder$.putAll(extraClaims);
          extraClaims = null;
        }
      }
      return extraClaimsBuilder$;
    }
    @Override
    public OauthUserinfo build() {
      // buildOrThrow throws IllegalArgumentException if the same key was put twice. If neither the
      // setter nor extraClaimsBuilder() was used, the map becomes empty rather than null.
      if (extraClaimsBuilder$ != null) {
        extraClaims = extraClaimsBuilder$.buildOrThrow();
      } else if (extraClaims == null) {
        extraClaims = ImmutableMap.of();
      }
      // The built instance receives the builder's current Optional objects. Later setter calls on
      // the builder replace its fields without reaching the built instance.
      return new AutoValue_OauthUserinfo(
          sub,
          name,
          familyName,
          givenName,
          middleName,
          nickname,
          preferredUsername,
          profile,
          picture,
          website,
          gender,
          birthdate,
          zoneinfo,
          locale,
          updatedAt,
          email,
          emailVerified,
          initialGraylogRoles,
          graylogTeams,
          extraClaims);
    }
  }

}
