/*
 * Holds the current user together with two permission checks supplied by the caller, so report
 * code can ask whether a given view or stream ID may be read without knowing how either check is
 * decided.
 */
package org.zennoren.plugins.report.rest;

import java.util.function.Predicate;

import org.zennoren.plugins.views.search.views.ViewDTO;
import org.graylog2.plugin.database.users.User;

class SessionUser {
    private final User currentUser;
    private final Predicate<ViewDTO> hasViewReadPermission;
    private final Predicate<String> hasStreamReadPermission;

    SessionUser(User currentUser,
                Predicate<ViewDTO> hasViewReadPermission,
                Predicate<String> hasStreamReadPermission) {
        this.currentUser = currentUser;
        this.hasViewReadPermission = hasViewReadPermission;
        this.hasStreamReadPermission = hasStreamReadPermission;
    }

    User getCurrentUser() {
        return currentUser;
    }

    /**
     * The answer comes wholly from the predicate given to the constructor; nothing is checked or
     * cached here.
     */
    boolean hasViewReadPermission(ViewDTO view) {
        return hasViewReadPermission.test(view);
    }

    /**
     * The stream is identified only by its ID string, not by a stream object.
     */
    boolean hasStreamReadPermission(String streamId) {
        return hasStreamReadPermission.test(streamId);
    }
}
