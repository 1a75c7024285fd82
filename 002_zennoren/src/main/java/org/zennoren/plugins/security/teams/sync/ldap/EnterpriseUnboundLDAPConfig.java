package org.zennoren.plugins.security.teams.sync.ldap;

import com.google.auto.value.AutoValue;

import org.zennoren.security.authservice.ldap.UnboundLDAPConfig;

/**
 * Where users and groups are searched in a directory, which attributes identify and name them, and
 * how nested groups are resolved (by walking member lists, or by the directory's
 * matching-rule-in-chain, which Active Directory supports).
 */
@AutoValue
public abstract class EnterpriseUnboundLDAPConfig {
    public abstract String userSearchBase();

    public abstract String userSearchPattern();

    public abstract String userUniqueIdAttribute();

    public abstract String userNameAttribute();

    public abstract String userFullNameAttribute();

    public abstract String groupSearchBase();

    public abstract String groupSearchPattern();

    public abstract String groupUniqueIdAttribute();

    public abstract String groupNameAttribute();

    public abstract boolean resolveNestedGroups();

    public abstract boolean supportsMatchingRuleInChain();

    /**
     * The user search part, as the host's LDAP connector takes it.
     */
    public UnboundLDAPConfig toUnboundLDAPConfig() {
        return UnboundLDAPConfig.create(userSearchBase(), userSearchPattern(), userUniqueIdAttribute(),
                userNameAttribute(), userFullNameAttribute());
    }

    /**
     * Nested groups are not resolved unless the builder says so.
     */
    public static Builder builder() {
        return new AutoValue_EnterpriseUnboundLDAPConfig.Builder()
                .resolveNestedGroups(false)
                .supportsMatchingRuleInChain(false);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder userSearchBase(String userSearchBase);

        public abstract Builder userSearchPattern(String userSearchPattern);

        public abstract Builder userUniqueIdAttribute(String userUniqueIdAttribute);

        public abstract Builder userNameAttribute(String userNameAttribute);

        public abstract Builder userFullNameAttribute(String userFullNameAttribute);

        public abstract Builder groupSearchBase(String groupSearchBase);

        public abstract Builder groupSearchPattern(String groupSearchPattern);

        public abstract Builder groupUniqueIdAttribute(String groupUniqueIdAttribute);

        public abstract Builder groupNameAttribute(String groupNameAttribute);

        public abstract Builder resolveNestedGroups(boolean resolveNestedGroups);

        public abstract Builder supportsMatchingRuleInChain(boolean supportsMatchingRuleInChain);

        public abstract EnterpriseUnboundLDAPConfig build();
    }
}
