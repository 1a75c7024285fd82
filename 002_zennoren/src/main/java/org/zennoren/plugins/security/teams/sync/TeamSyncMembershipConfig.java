/*
 * Jackson-bound record holding one boolean, org_wide_membership_reconcile, which JSON input must
 * supply; createDefault returns it set to true.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record TeamSyncMembershipConfig(@JsonProperty(value = "org_wide_membership_reconcile", required = true) boolean orgWideMembershipReconcile) {

    @JsonCreator
    public TeamSyncMembershipConfig {
    }

    public static TeamSyncMembershipConfig createDefault() {
        return new TeamSyncMembershipConfig(true);
    }

    @JsonProperty(value = "org_wide_membership_reconcile", required = true)
    @Override
    public boolean orgWideMembershipReconcile() {
        return orgWideMembershipReconcile;
    }
}
