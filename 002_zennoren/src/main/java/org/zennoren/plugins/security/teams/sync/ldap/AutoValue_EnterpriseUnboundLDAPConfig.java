/*
 * Immutable value holding the settings for LDAP user and group searches: nine strings and two
 * flags, none of them null. The nested Builder collects the values one setter at a time. Each
 * string setter rejects null at once, and two bits of set$0 record whether each flag was set.
 * build() refuses to create an instance until all eleven values are present, so the accessors,
 * equals and hashCode can use the fields without null checks. equals and hashCode cover all eleven
 * values, which lets two configs with identical settings compare and hash as equal.
 */
package org.zennoren.plugins.security.teams.sync.ldap;

import javax.annotation.Nullable;

final class AutoValue_EnterpriseUnboundLDAPConfig extends EnterpriseUnboundLDAPConfig {
  /**
   * All fields are final and set once by the constructor; only Builder.build() calls that
   * constructor.
   */
  private final String userSearchBase;

  private final String userSearchPattern;

  private final String userUniqueIdAttribute;

  private final String userNameAttribute;

  private final String userFullNameAttribute;

  private final String groupSearchBase;

  private final String groupSearchPattern;

  private final String groupUniqueIdAttribute;

  private final String groupNameAttribute;

  /**
   * Primitive flags cannot be null, so the builder tracks whether they were set with set$0
   * instead.
   */
  private final boolean resolveNestedGroups;

  /**
   * Stored as given; whatever reads it decides how it affects group searches.
   */
  private final boolean supportsMatchingRuleInChain;

  /**
   * Private, so the only way to get an instance is through Builder.build(), which checks
   * completeness first.
   */
  private AutoValue_EnterpriseUnboundLDAPConfig(
      String userSearchBase,
      String userSearchPattern,
      String userUniqueIdAttribute,
      String userNameAttribute,
      String userFullNameAttribute,
      String groupSearchBase,
      String groupSearchPattern,
      String groupUniqueIdAttribute,
      String groupNameAttribute,
      boolean resolveNestedGroups,
      boolean supportsMatchingRuleInChain) {
    // No checks here; the builder has already rejected nulls and missing values.
    this.userSearchBase = userSearchBase;
    this.userSearchPattern = userSearchPattern;
    this.userUniqueIdAttribute = userUniqueIdAttribute;
    this.userNameAttribute = userNameAttribute;
    this.userFullNameAttribute = userFullNameAttribute;
    this.groupSearchBase = groupSearchBase;
    this.groupSearchPattern = groupSearchPattern;
    this.groupUniqueIdAttribute = groupUniqueIdAttribute;
    this.groupNameAttribute = groupNameAttribute;
    this.resolveNestedGroups = resolveNestedGroups;
    this.supportsMatchingRuleInChain = supportsMatchingRuleInChain;
  }

  /**
   * Each accessor returns the stored field; the strings are immutable, so callers cannot change
   * the config through them.
   */
  @Override
  public String userSearchBase() {
    return userSearchBase;
  }

  @Override
  public String userSearchPattern() {
    return userSearchPattern;
  }

  @Override
  public String userUniqueIdAttribute() {
    return userUniqueIdAttribute;
  }

  @Override
  public String userNameAttribute() {
    return userNameAttribute;
  }

  @Override
  public String userFullNameAttribute() {
    return userFullNameAttribute;
  }

  @Override
  public String groupSearchBase() {
    return groupSearchBase;
  }

  @Override
  public String groupSearchPattern() {
    return groupSearchPattern;
  }

  @Override
  public String groupUniqueIdAttribute() {
    return groupUniqueIdAttribute;
  }

  @Override
  public String groupNameAttribute() {
    return groupNameAttribute;
  }

  /**
   * Exposed to callers, but nothing in this class acts on it.
   */
  @Override
  public boolean resolveNestedGroups() {
    return resolveNestedGroups;
  }

  @Override
  public boolean supportsMatchingRuleInChain() {
    return supportsMatchingRuleInChain;
  }

  /**
   * Prints all eleven values in declaration order, with no masking, so every search setting shows
   * wherever the object is logged.
   */
  @Override
  public String toString() {
    // String concatenation prints the booleans as "true" or "false".
    return "EnterpriseUnboundLDAPConfig{"
        + "userSearchBase=" + userSearchBase + ", "
        + "userSearchPattern=" + userSearchPattern + ", "
        + "userUniqueIdAttribute=" + userUniqueIdAttribute + ", "
        + "userNameAttribute=" + userNameAttribute + ", "
        + "userFullNameAttribute=" + userFullNameAttribute + ", "
        + "groupSearchBase=" + groupSearchBase + ", "
        + "groupSearchPattern=" + groupSearchPattern + ", "
        + "groupUniqueIdAttribute=" + groupUniqueIdAttribute + ", "
        + "groupNameAttribute=" + groupNameAttribute + ", "
        + "resolveNestedGroups=" + resolveNestedGroups + ", "
        + "supportsMatchingRuleInChain=" + supportsMatchingRuleInChain
        + "}";
  }

  /**
   * Accepts any EnterpriseUnboundLDAPConfig, not only this class, and compares through the other
   * object's accessors.
   */
  @Override
  public boolean equals(Object o) {
    // Identity short-circuit; skips eleven comparisons when an object is compared with itself.
    if (o == this) {
      return true;
    }
    // instanceof is false for null, so equals(null) returns false without throwing.
    if (o instanceof EnterpriseUnboundLDAPConfig) {
      EnterpriseUnboundLDAPConfig that = (EnterpriseUnboundLDAPConfig) o;
      // String.equals is case-sensitive, so "CN" and "cn" as an attribute name make two configs
      // unequal.
      return this.userSearchBase.equals(that.userSearchBase())
          && this.userSearchPattern.equals(that.userSearchPattern())
          && this.userUniqueIdAttribute.equals(that.userUniqueIdAttribute())
          && this.userNameAttribute.equals(that.userNameAttribute())
          && this.userFullNameAttribute.equals(that.userFullNameAttribute())
          && this.groupSearchBase.equals(that.groupSearchBase())
          && this.groupSearchPattern.equals(that.groupSearchPattern())
          && this.groupUniqueIdAttribute.equals(that.groupUniqueIdAttribute())
          && this.groupNameAttribute.equals(that.groupNameAttribute())
          && this.resolveNestedGroups == that.resolveNestedGroups()
          && this.supportsMatchingRuleInChain == that.supportsMatchingRuleInChain();
    }
    // Objects of any other type are never equal to a config.
    return false;
  }

  /**
   * Keeps the equals contract: the hash mixes the same eleven values, so equal configs hash alike.
   */
  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and XORs in that
    // field's hash; int overflow wraps silently. The first step gives 1 * 1000003 = 1000003, XORed
    // with userSearchBase's hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= userSearchBase.hashCode();
    h$ *= 1000003;
    h$ ^= userSearchPattern.hashCode();
    h$ *= 1000003;
    h$ ^= userUniqueIdAttribute.hashCode();
    h$ *= 1000003;
    h$ ^= userNameAttribute.hashCode();
    h$ *= 1000003;
    h$ ^= userFullNameAttribute.hashCode();
    h$ *= 1000003;
    h$ ^= groupSearchBase.hashCode();
    h$ *= 1000003;
    h$ ^= groupSearchPattern.hashCode();
    h$ *= 1000003;
    h$ ^= groupUniqueIdAttribute.hashCode();
    h$ *= 1000003;
    h$ ^= groupNameAttribute.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= resolveNestedGroups ? 1231 : 1237;
    h$ *= 1000003;
    // Example: flipping only this last flag changes the result by XOR with 1231 ^ 1237 = 26, since
    // no multiplication follows it.
    h$ ^= supportsMatchingRuleInChain ? 1231 : 1237;
    return h$;
  }

  /**
   * Mutable and not thread-safe; each setter returns the same builder, so calls can be chained.
   */
  static final class Builder extends EnterpriseUnboundLDAPConfig.Builder {
    /**
     * Null means not yet set; build() lists every field still null.
     */
    private @Nullable String userSearchBase;
    private @Nullable String userSearchPattern;
    private @Nullable String userUniqueIdAttribute;
    private @Nullable String userNameAttribute;
    private @Nullable String userFullNameAttribute;
    private @Nullable String groupSearchBase;
    private @Nullable String groupSearchPattern;
    private @Nullable String groupUniqueIdAttribute;
    private @Nullable String groupNameAttribute;
    /**
     * Default false until set; the default alone does not count as set.
     */
    private boolean resolveNestedGroups;
    private boolean supportsMatchingRuleInChain;
    /**
     * Bit 1 records that resolveNestedGroups was called, and bit 2 records
     * supportsMatchingRuleInChain.
     */
    private int set$0;
    /**
     * Package-private, so code outside this package reaches the builder through the abstract
     * class.
     */
    Builder() {
    }
    /**
     * Every string setter throws NullPointerException on null, so a bad value fails at the setter
     * rather than at build().
     */
    @Override
    public EnterpriseUnboundLDAPConfig.Builder userSearchBase(String userSearchBase) {
      // The message names the property, for example "Null userSearchBase".
      if (userSearchBase == null) {
        throw new NullPointerException("Null userSearchBase");
      }
      this.userSearchBase = userSearchBase;
      return this;
    }
    @Override
    public EnterpriseUnboundLDAPConfig.Builder userSearchPattern(String userSearchPattern) {
      if (userSearchPattern == null) {
        throw new NullPointerException("Null userSearchPattern");
      }
      this.userSearchPattern = userSearchPattern;
      return this;
    }
    @Override
    public EnterpriseUnboundLDAPConfig.Builder userUniqueIdAttribute(String userUniqueIdAttribute) {
      if (userUniqueIdAttribute == null) {
        throw new NullPointerException("Null userUniqueIdAttribute");
      }
      this.userUniqueIdAttribute = userUniqueIdAttribute;
      return this;
    }
    @Override
    public EnterpriseUnboundLDAPConfig.Builder userNameAttribute(String userNameAttribute) {
      if (userNameAttribute == null) {
        throw new NullPointerException("Null userNameAttribute");
      }
      this.userNameAttribute = userNameAttribute;
      return this;
    }
    @Override
    public EnterpriseUnboundLDAPConfig.Builder userFullNameAttribute(String userFullNameAttribute) {
      if (userFullNameAttribute == null) {
        throw new NullPointerException("Null userFullNameAttribute");
      }
      this.userFullNameAttribute = userFullNameAttribute;
      return this;
    }
    @Override
    public EnterpriseUnboundLDAPConfig.Builder groupSearchBase(String groupSearchBase) {
      if (groupSearchBase == null) {
        throw new NullPointerException("Null groupSearchBase");
      }
      this.groupSearchBase = groupSearchBase;
      return this;
    }
    @Override
    public EnterpriseUnboundLDAPConfig.Builder groupSearchPattern(String groupSearchPattern) {
      if (groupSearchPattern == null) {
        throw new NullPointerException("Null groupSearchPattern");
      }
      this.groupSearchPattern = groupSearchPattern;
      return this;
    }
    @Override
    public EnterpriseUnboundLDAPConfig.Builder groupUniqueIdAttribute(String groupUniqueIdAttribute) {
      if (groupUniqueIdAttribute == null) {
        throw new NullPointerException("Null groupUniqueIdAttribute");
      }
      this.groupUniqueIdAttribute = groupUniqueIdAttribute;
      return this;
    }
    @Override
    public EnterpriseUnboundLDAPConfig.Builder groupNameAttribute(String groupNameAttribute) {
      if (groupNameAttribute == null) {
        throw new NullPointerException("Null groupNameAttribute");
      }
      this.groupNameAttribute = groupNameAttribute;
      return this;
    }
    /**
     * Calling the setter with false still marks the flag as set.
     */
    @Override
    public EnterpriseUnboundLDAPConfig.Builder resolveNestedGroups(boolean resolveNestedGroups) {
      this.resolveNestedGroups = resolveNestedGroups;
      // OR keeps bit 2 if it is already set. Example: calling both flag setters leaves set$0 at 3.
      set$0 |= 1;
      return this;
    }
    @Override
    public EnterpriseUnboundLDAPConfig.Builder supportsMatchingRuleInChain(boolean supportsMatchingRuleInChain) {
      this.supportsMatchingRuleInChain = supportsMatchingRuleInChain;
      // Calling a setter again overwrites the value, and the bit simply stays set.
      set$0 |= 2;
      return this;
    }
    /**
     * Can be called more than once; each call returns a new instance built from the current
     * values.
     */
    @Override
    public EnterpriseUnboundLDAPConfig build() {
      // Fast path: if nothing is missing, the per-field checks below are skipped.
      if (this.userSearchBase == null
          || this.userSearchPattern == null
          || this.userUniqueIdAttribute == null
          || this.userNameAttribute == null
          || this.userFullNameAttribute == null
          || this.groupSearchBase == null
          || this.groupSearchPattern == null
          || this.groupUniqueIdAttribute == null
          || this.groupNameAttribute == null
          || (set$0 & 1) == 0
          || (set$0 & 2) == 0) {
        // Collects the name of every missing property, not only the first, each with a leading
        // space.
        StringBuilder missing = new StringBuilder();
        if (this.userSearchBase == null) {
          missing.append(" userSearchBase");
        }
        if (this.userSearchPattern == null) {
          missing.append(" userSearchPattern");
        }
        if (this.userUniqueIdAttribute == null) {
          missing.append(" userUniqueIdAttribute");
        }
        if (this.userNameAttribute == null) {
          missing.append(" userNameAttribute");
        }
        if (this.userFullNameAttribute == null) {
          missing.append(" userFullNameAttribute");
        }
        if (this.groupSearchBase == null) {
          missing.append(" groupSearchBase");
        }
        if (this.groupSearchPattern == null) {
          missing.append(" groupSearchPattern");
        }
        if (this.groupUniqueIdAttribute == null) {
          missing.append(" groupUniqueIdAttribute");
        }
        if (this.groupNameAttribute == null) {
          missing.append(" groupNameAttribute");
        }
        // Example: if only resolveNestedGroups was called, set$0 is 1, 1 & 2 is 0, and only
        // supportsMatchingRuleInChain is reported among the flags.
        if ((set$0 & 1) == 0) {
          missing.append(" resolveNestedGroups");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" supportsMatchingRuleInChain");
        }
        // Example message when only the group name is missing: "Missing required properties:
        // groupNameAttribute".
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments follow the constructor's declaration order; swapping two string arguments would
      // still compile but would mix up the settings.
      return new AutoValue_EnterpriseUnboundLDAPConfig(
          this.userSearchBase,
          this.userSearchPattern,
          this.userUniqueIdAttribute,
          this.userNameAttribute,
          this.userFullNameAttribute,
          this.groupSearchBase,
          this.groupSearchPattern,
          this.groupUniqueIdAttribute,
          this.groupNameAttribute,
          this.resolveNestedGroups,
          this.supportsMatchingRuleInChain);
    }
  }
}
