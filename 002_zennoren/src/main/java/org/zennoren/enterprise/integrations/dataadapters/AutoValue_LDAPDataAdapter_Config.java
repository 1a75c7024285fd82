/*
 * Holds an immutable LDAP data adapter configuration: the connection target, pool and timeout
 * limits, bind credentials, TLS switches and an optional set of extra attribute names. Each value
 * is exposed through an accessor that carries its JSON property name. Instances are made only
 * through the nested Builder, whose build() checks that every required value was supplied and then
 * calls the private constructor. toBuilder() goes the other way, seeding a Builder from an
 * existing config so that a copy can be changed one field at a time. Equality and hashing cover
 * all eleven fields, and custom_attributes is the single one allowed to be null.
 */
package org.zennoren.enterprise.integrations.dataadapters;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;

import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.security.encryption.EncryptedValue;

final class AutoValue_LDAPDataAdapter_Config extends LDAPDataAdapter.Config {

  private final String type;

  private final @NotEmpty String ldap_ip;

  private final @Min(389L) int ldap_port;

  private final @Min(1L) int ldap_pool_max_connections;

  private final @Min(1L) long ldap_connect_timeout;

  private final @NotEmpty String base_dn;

  private final @NotEmpty String user_dn;

  private final @NotEmpty EncryptedValue user_passwd;

  private final @NotEmpty boolean tls;

  private final @NotEmpty boolean verify_certificate;

  /**
   * The only field that may be null. equals, hashCode and the builder treat null as a valid value
   * that is distinct from an empty set, not as a missing one.
   */
  private final @Nullable Set<String> custom_attributes;

  /**
   * Called only from Builder.build(), after the builder has rejected null references and unset
   * primitives. That is why equals and hashCode can dereference the non-null fields without
   * checks.
   */
  private AutoValue_LDAPDataAdapter_Config(
      String type,
      @NotEmpty String ldap_ip,
      @Min(389L) int ldap_port,
      @Min(1L) int ldap_pool_max_connections,
      @Min(1L) long ldap_connect_timeout,
      @NotEmpty String base_dn,
      @NotEmpty String user_dn,
      @NotEmpty EncryptedValue user_passwd,
      @NotEmpty boolean tls,
      @NotEmpty boolean verify_certificate,
      @Nullable Set<String> custom_attributes) {
    this.type = type;
    this.ldap_ip = ldap_ip;
    this.ldap_port = ldap_port;
    this.ldap_pool_max_connections = ldap_pool_max_connections;
    this.ldap_connect_timeout = ldap_connect_timeout;
    this.base_dn = base_dn;
    this.user_dn = user_dn;
    this.user_passwd = user_passwd;
    this.tls = tls;
    this.verify_certificate = verify_certificate;
    this.custom_attributes = custom_attributes;
  }

  /**
   * Each accessor carries the JSON property name used for serialisation, which matches the
   * snake_case field name.
   */
  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("ldap_ip")
  @NotEmpty
  @Override
  public String ldap_ip() {
    return ldap_ip;
  }

  @JsonProperty("ldap_port")
  @Min(389L)
  @Override
  public int ldap_port() {
    return ldap_port;
  }

  @JsonProperty("ldap_pool_max_connections")
  @Min(1L)
  @Override
  public int ldap_pool_max_connections() {
    return ldap_pool_max_connections;
  }

  @JsonProperty("ldap_connect_timeout")
  @Min(1L)
  @Override
  public long ldap_connect_timeout() {
    return ldap_connect_timeout;
  }

  @JsonProperty("base_dn")
  @NotEmpty
  @Override
  public String base_dn() {
    return base_dn;
  }

  @JsonProperty("user_dn")
  @NotEmpty
  @Override
  public String user_dn() {
    return user_dn;
  }

  @JsonProperty("user_passwd")
  @NotEmpty
  @Override
  public EncryptedValue user_passwd() {
    return user_passwd;
  }

  @JsonProperty("tls")
  @NotEmpty
  @Override
  public boolean tls() {
    return tls;
  }

  @JsonProperty("verify_certificate")
  @NotEmpty
  @Override
  public boolean verify_certificate() {
    return verify_certificate;
  }

  @JsonProperty("custom_attributes")
  @Nullable
  @Override
  public Set<String> custom_attributes() {
    return custom_attributes;
  }

  @Override
  public String toString() {
    // Lists every field in declaration order. A null custom_attributes prints as the text null.
    return "Config{"
        + "type=" + type + ", "
        + "ldap_ip=" + ldap_ip + ", "
        + "ldap_port=" + ldap_port + ", "
        + "ldap_pool_max_connections=" + ldap_pool_max_connections + ", "
        + "ldap_connect_timeout=" + ldap_connect_timeout + ", "
        + "base_dn=" + base_dn + ", "
        + "user_dn=" + user_dn + ", "
        + "user_passwd=" + user_passwd + ", "
        + "tls=" + tls + ", "
        + "verify_certificate=" + verify_certificate + ", "
        + "custom_attributes=" + custom_attributes
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LDAPDataAdapter.Config, not only this class, and compares through the other
    // object's accessors. A different implementation holding the same values is therefore equal.
    if (o instanceof LDAPDataAdapter.Config) {
      LDAPDataAdapter.Config that = (LDAPDataAdapter.Config) o;
      // Reference fields other than custom_attributes are compared with equals directly because
      // build() guarantees they are non-null. custom_attributes gets an explicit null check.
      return type.equals(that.type())
          && ldap_ip.equals(that.ldap_ip())
          && ldap_port == that.ldap_port()
          && ldap_pool_max_connections == that.ldap_pool_max_connections()
          && ldap_connect_timeout == that.ldap_connect_timeout()
          && base_dn.equals(that.base_dn())
          && user_dn.equals(that.user_dn())
          && user_passwd.equals(that.user_passwd())
          && tls == that.tls()
          && verify_certificate == that.verify_certificate()
          && (custom_attributes == null ? that.custom_attributes() == null : custom_attributes.equals(that.custom_attributes()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts from 1, then for each field, in the same order as equals, multiplies by 1000003 and
    // XORs in the field's hash. Two configs that are equal under equals therefore always hash
    // alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= ldap_ip.hashCode();
    h$ *= 1000003;
    h$ ^= ldap_port;
    h$ *= 1000003;
    h$ ^= ldap_pool_max_connections;
    h$ *= 1000003;
    // Folds the 64-bit timeout into 32 bits by XORing its high and low halves. For example, a
    // timeout of 5000 has a zero high half and contributes 5000 unchanged.
    h$ ^= (int) ((ldap_connect_timeout >>> 32) ^ ldap_connect_timeout);
    h$ *= 1000003;
    h$ ^= base_dn.hashCode();
    h$ *= 1000003;
    h$ ^= user_dn.hashCode();
    h$ *= 1000003;
    h$ ^= user_passwd.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= tls ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= verify_certificate ? 1231 : 1237;
    h$ *= 1000003;
    // A null set contributes 0, matching the null-equals-null rule in equals.
    h$ ^= (custom_attributes == null) ? 0 : custom_attributes.hashCode();
    return h$;
  }

  @Override
  public LDAPDataAdapter.Config.Builder toBuilder() {
    // Every field is already present in the new builder, so build() succeeds without further
    // calls. Callers override only the fields they want to change.
    return new AutoValue_LDAPDataAdapter_Config.Builder(this);
  }

  /**
   * Collects values through chained setters. Reference setters reject null at once. Primitive
   * setters cannot receive null, so their presence is tracked instead in the bit mask set$0.
   */
  static final class Builder extends LDAPDataAdapter.Config.Builder {
    private String type;
    private String ldap_ip;
    private int ldap_port;
    private int ldap_pool_max_connections;
    private long ldap_connect_timeout;
    private String base_dn;
    private String user_dn;
    private EncryptedValue user_passwd;
    private boolean tls;
    private boolean verify_certificate;
    private Set<String> custom_attributes;
    /**
     * One bit per primitive property: 0x01 ldap_port, 0x02 ldap_pool_max_connections, 0x04
     * ldap_connect_timeout, 0x08 tls and 0x10 verify_certificate. A value of 0x1f means all five
     * were set. Without the mask, a default of 0 or false could not be told apart from an explicit
     * value.
     */
    private byte set$0;
    Builder() {
    }
    /**
     * Copies every value from an existing config, including a null custom_attributes. It marks all
     * five primitives as set because the source necessarily holds values for them.
     */
    Builder(LDAPDataAdapter.Config source) {
      this.type = source.type();
      this.ldap_ip = source.ldap_ip();
      this.ldap_port = source.ldap_port();
      this.ldap_pool_max_connections = source.ldap_pool_max_connections();
      this.ldap_connect_timeout = source.ldap_connect_timeout();
      this.base_dn = source.base_dn();
      this.user_dn = source.user_dn();
      this.user_passwd = source.user_passwd();
      this.tls = source.tls();
      this.verify_certificate = source.verify_certificate();
      this.custom_attributes = source.custom_attributes();
      set$0 = (byte) 0x1f;
    }
    @Override
    public LDAPDataAdapter.Config.Builder type(String type) {
      // A null fails here with the property name, rather than showing up later as a
      // missing-property error in build().
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public LDAPDataAdapter.Config.Builder ldap_ip(String ldap_ip) {
      if (ldap_ip == null) {
        throw new NullPointerException("Null ldap_ip");
      }
      this.ldap_ip = ldap_ip;
      return this;
    }
    @Override
    public LDAPDataAdapter.Config.Builder ldap_port(int ldap_port) {
      this.ldap_port = ldap_port;
      // Records that the port was supplied. The value itself is not checked against the @Min
      // bound, so 0 is accepted here and by build().
      set$0 |= (byte) 0x01;
      return this;
    }
    @Override
    public LDAPDataAdapter.Config.Builder ldap_pool_max_connections(int ldap_pool_max_connections) {
      this.ldap_pool_max_connections = ldap_pool_max_connections;
      set$0 |= (byte) 0x02;
      return this;
    }
    @Override
    public LDAPDataAdapter.Config.Builder ldap_connect_timeout(long ldap_connect_timeout) {
      this.ldap_connect_timeout = ldap_connect_timeout;
      set$0 |= (byte) 0x04;
      return this;
    }
    @Override
    public LDAPDataAdapter.Config.Builder base_dn(String base_dn) {
      if (base_dn == null) {
        throw new NullPointerException("Null base_dn");
      }
      this.base_dn = base_dn;
      return this;
    }
    @Override
    public LDAPDataAdapter.Config.Builder user_dn(String user_dn) {
      if (user_dn == null) {
        throw new NullPointerException("Null user_dn");
      }
      this.user_dn = user_dn;
      return this;
    }
    @Override
    public LDAPDataAdapter.Config.Builder user_passwd(EncryptedValue user_passwd) {
      if (user_passwd == null) {
        throw new NullPointerException("Null user_passwd");
      }
      this.user_passwd = user_passwd;
      return this;
    }
    @Override
    public LDAPDataAdapter.Config.Builder tls(boolean tls) {
      this.tls = tls;
      set$0 |= (byte) 0x08;
      return this;
    }
    @Override
    public LDAPDataAdapter.Config.Builder verify_certificate(boolean verify_certificate) {
      this.verify_certificate = verify_certificate;
      set$0 |= (byte) 0x10;
      return this;
    }
    @Override
    public LDAPDataAdapter.Config.Builder custom_attributes(@Nullable Set<String> custom_attributes) {
      // No null check and no mask bit, because custom_attributes is optional and build() never
      // reports it missing.
      this.custom_attributes = custom_attributes;
      return this;
    }
    @Override
    public LDAPDataAdapter.Config build() {
      // Fails if any primitive bit is absent or any required reference is still null. A builder
      // made with the no-argument constructor and given nothing fails here.
      if (set$0 != 0x1f
          || type == null
          || ldap_ip == null
          || base_dn == null
          || user_dn == null
          || user_passwd == null) {
        // Names every missing property at once, in declaration order. For example, with only
        // ldap_port and tls set, set$0 is 0x09 and the message lists type, ldap_ip,
        // ldap_pool_max_connections, ldap_connect_timeout, base_dn, user_dn, user_passwd and
        // verify_certificate.
        StringBuilder missing = new StringBuilder();
        if (type == null) {
          missing.append(" type");
        }
        if (ldap_ip == null) {
          missing.append(" ldap_ip");
        }
        if ((set$0 & 0x01) == 0) {
          missing.append(" ldap_port");
        }
        if ((set$0 & 0x02) == 0) {
          missing.append(" ldap_pool_max_connections");
        }
        if ((set$0 & 0x04) == 0) {
          missing.append(" ldap_connect_timeout");
        }
        if (base_dn == null) {
          missing.append(" base_dn");
        }
        if (user_dn == null) {
          missing.append(" user_dn");
        }
        if (user_passwd == null) {
          missing.append(" user_passwd");
        }
        if ((set$0 & 0x08) == 0) {
          missing.append(" tls");
        }
        if ((set$0 & 0x10) == 0) {
          missing.append(" verify_certificate");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Passes the builder's custom_attributes reference straight through, so the resulting config
      // holds the same set object the caller supplied.
      return new AutoValue_LDAPDataAdapter_Config(
          this.type,
          this.ldap_ip,
          this.ldap_port,
          this.ldap_pool_max_connections,
          this.ldap_connect_timeout,
          this.base_dn,
          this.user_dn,
          this.user_passwd,
          this.tls,
          this.verify_certificate,
          this.custom_attributes);
    }
  }

}
