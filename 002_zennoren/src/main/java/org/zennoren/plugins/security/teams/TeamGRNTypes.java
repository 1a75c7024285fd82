package org.zennoren.plugins.security.teams;

import java.util.Set;

import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypeProvider;

/**
 * The GRN types of teams: a team itself (a grantee of shares) and its member list.
 */
public class TeamGRNTypes implements GRNTypeProvider {
    public static final GRNType TEAM = GRNType.create("team");
    public static final GRNType TEAM_USERS = GRNType.create("team_users");

    @Override
    public Set<GRNType> getTypes() {
        return Set.of(TEAM, TEAM_USERS);
    }
}
