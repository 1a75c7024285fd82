// Stand-in for the host server's default grantee service: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.shares;

import com.google.common.collect.ImmutableSet;
import jakarta.inject.Inject;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNTypes;
import org.zennoren.security.GranteeAuthorizer;

import java.util.Set;

/** Every user is a grantee and visible; a grantee stands only for itself. */
public class DefaultGranteeService implements GranteeService {
    protected final UserService userService;
    protected final GRNRegistry grnRegistry;
    protected final GranteeAuthorizer.Factory granteeAuthorizerFactory;

    @Inject
    public DefaultGranteeService(UserService userService, GRNRegistry grnRegistry, GranteeAuthorizer.Factory granteeAuthorizerFactory) {
        this.userService = userService;
        this.grnRegistry = grnRegistry;
        this.granteeAuthorizerFactory = granteeAuthorizerFactory;
    }

    @Override
    public ImmutableSet<EntityShareResponse.AvailableGrantee> getAvailableGrantees(User sharingUser) {
        return userService.loadAll().stream()
                .map(user -> EntityShareResponse.AvailableGrantee.create(grnRegistry.newGRN(GRNTypes.USER, user.getId()), "user", user.getName()))
                .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public Set<GRN> getGranteeAliases(GRN grantee) {
        return ImmutableSet.of(grantee);
    }

    @Override
    public Set<User> getVisibleUsers(User requestingUser) {
        return ImmutableSet.copyOf(userService.loadAll());
    }
}
