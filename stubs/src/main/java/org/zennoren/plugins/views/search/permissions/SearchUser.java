// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.permissions;

import org.graylog2.plugin.database.users.User;
import org.zennoren.plugins.views.search.rest.PermittedStreams;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewResolver;

import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The user a search runs for, with its permission checks. */
public class SearchUser {
    private final User user;
    private final Predicate<String> isPermitted;
    private final BiPredicate<String, String> isPermittedEntity;
    private final PermittedStreams permittedStreams;
    private final Map<String, ViewResolver> viewResolvers;

    public SearchUser(User user,
                      Predicate<String> isPermitted,
                      BiPredicate<String, String> isPermittedEntity,
                      PermittedStreams permittedStreams,
                      Map<String, ViewResolver> viewResolvers) {
        this.user = user;
        this.isPermitted = isPermitted;
        this.isPermittedEntity = isPermittedEntity;
        this.permittedStreams = permittedStreams;
        this.viewResolvers = viewResolvers;
    }

    public User getUser() {
        return user;
    }

    public String username() {
        return user.getName();
    }

    public boolean isPermitted(String permission) {
        return isPermitted.test(permission);
    }

    public boolean isPermitted(String permission, String entityId) {
        return isPermittedEntity.test(permission, entityId);
    }

    public boolean canReadStream(String streamId) {
        return isPermitted("streams:read", streamId);
    }

    /** Dashboards need dashboards:read, saved searches view:read, on their id. */
    public boolean canReadView(ViewDTO view) {
        final String permission = view.type() == ViewDTO.Type.DASHBOARD ? "dashboards:read" : "view:read";
        return isPermitted(permission, view.id());
    }

    /** Dashboards need dashboards:read, saved searches view:read, on their id. */
    public boolean canReadView(org.zennoren.plugins.views.search.views.ViewLike view) {
        return isPermitted(view.type() == ViewDTO.Type.DASHBOARD ? "dashboards:read" : "view:read", view.id());
    }

    /** Dashboards need dashboards:edit, saved searches view:edit, on their id. */
    public boolean canUpdateView(org.zennoren.plugins.views.search.views.ViewLike view) {
        return isPermitted(view.type() == ViewDTO.Type.DASHBOARD ? "dashboards:edit" : "view:edit", view.id());
    }

    /** Dashboards need dashboards:delete, saved searches view:delete, on their id. */
    public boolean canDeleteView(org.zennoren.plugins.views.search.views.ViewLike view) {
        return isPermitted(view.type() == ViewDTO.Type.DASHBOARD ? "dashboards:delete" : "view:delete", view.id());
    }

    public StreamPermissions streams() {
        return new StreamPermissions();
    }

    public class StreamPermissions {
        /** All message streams the user may read. */
        public Set<String> loadAllStreams() {
            return permittedStreams.loadAllMessageStreams(SearchUser.this::canReadStream);
        }

        /** The readable ones of the given streams; all readable streams when none are given. */
        public Set<String> readableOrAllIfEmpty(Set<String> streamIds) {
            if (streamIds == null || streamIds.isEmpty()) {
                return permittedStreams.loadAllMessageStreams(SearchUser.this::canReadStream);
            }
            return streamIds.stream().filter(SearchUser.this::canReadStream).collect(Collectors.toSet());
        }
    }
}
