// Stand-in for the host server's grantee service: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.shares;

import com.google.common.collect.ImmutableSet;
import org.graylog2.plugin.database.users.User;
import org.zennoren.grn.GRN;

import java.util.Set;

/** Who an entity can be shared with, and which grantees a grantee also stands for. */
public interface GranteeService {
    ImmutableSet<EntityShareResponse.AvailableGrantee> getAvailableGrantees(User sharingUser);

    Set<GRN> getGranteeAliases(GRN grantee);

    Set<User> getVisibleUsers(User requestingUser);
}
