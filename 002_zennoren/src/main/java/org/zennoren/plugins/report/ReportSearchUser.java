/*
 * Turns a report owner and a session subject into a search user whose permission checks go to that
 * subject. Guice assisted injection fills the two @Assisted parameters from Factory.create, and
 * the injector supplies the permitted streams and view resolvers.
 */
package org.zennoren.plugins.report;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.Map;

import org.apache.shiro.subject.Subject;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.PermittedStreams;
import org.zennoren.plugins.views.search.views.ViewResolver;
import org.graylog2.plugin.database.users.User;

/**
 * The search user a report renders as: the report owner, with the permissions of the session
 * subject opened for the rendering.
 */
public class ReportSearchUser extends SearchUser {

    public interface Factory {
        ReportSearchUser create(User user, Subject subject);
    }

    @Inject
    public ReportSearchUser(@Assisted User user,
                            @Assisted Subject subject,
                            PermittedStreams permittedStreams,
                            Map<String, ViewResolver> viewResolvers) {
        // The id-scoped check joins permission and id with a colon. For example, "streams:read"
        // and "123" give the subject the check "streams:read:123".
        super(user,
                subject::isPermitted,
                (permission, id) -> subject.isPermitted(permission + ":" + id),
                permittedStreams,
                viewResolvers);
    }
}
