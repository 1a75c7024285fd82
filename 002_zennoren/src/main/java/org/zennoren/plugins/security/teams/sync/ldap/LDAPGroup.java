/*
 * Immutable AutoValue record of one LDAP group for team sync: its base64 unique ID, name,
 * description, raw member values and the entry it came from. The connector fills it through the
 * builder, and toGroupTestResponse converts it into a TeamSyncBackendTestGroupResult.
 */
package org.zennoren.plugins.security.teams.sync.ldap;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;
import org.zennoren.security.authservice.ldap.LDAPEntry;

@AutoValue
public abstract class LDAPGroup implements RemoteGroup {

    @Override
    public abstract String id();

    @Override
    public abstract String name();

    @Override
    public abstract String description();

    /**
     * Raw values from whichever membership attribute the entry carried, so they may be DNs or
     * usernames.
     */
    public abstract ImmutableList<String> members();

    public abstract LDAPEntry entry();

    /**
     * The id is the Base64 of the group's unique id attribute.
     */
    public String base64UniqueId() {
        return id();
    }

    public String dn() {
        return entry().dn();
    }

    /**
     * The DN goes into name and the group name into title; the excerpt holds at most the first 10
     * members, so 25 members give membersTotal 25 with 10 in the excerpt, while 3 members give all
     * 3.
     */
    public TeamSyncBackendTestGroupResult toGroupTestResponse() {
        return TeamSyncBackendTestGroupResult.builder()
                .id(id())
                .name(dn())
                .title(name())
                .description(description())
                .membersTotal(members().size())
                .membersExcerpt(members().subList(0, Math.min(members().size(), 10)))
                .build();
    }

    public static LDAPGroup.Builder builder() {
        return LDAPGroup.Builder.create();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Presets an empty description so a build that never sets one does not fail on a missing
         * required property.
         */
        public static LDAPGroup.Builder create() {
            return new AutoValue_LDAPGroup.Builder()
                    .description("");
        }

        public abstract Builder id(String id);
        public abstract Builder name(String name);
        public abstract Builder description(String description);
        public abstract Builder members(List<String> members);
        public abstract Builder entry(LDAPEntry entry);
        public abstract LDAPGroup build();
    }
}
