/*
 * Wraps an existing SearchUser to scope event searches made inside investigations. The user and
 * both permission checks come from the wrapped delegate, and stream reads additionally allow one
 * fixed id. forbiddenSourceStreams collects every stream id the delegate cannot read, and
 * buildSourceStreamExclusionFilter turns that set into a query clause excluding those streams.
 * Instances come from the assisted Factory, which InvestigationsModule installs.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.PermittedStreams;
import org.zennoren.plugins.views.search.views.ViewResolver;
import org.graylog2.streams.StreamService;

public class InvestigationEventsSearchUser extends SearchUser {

    private final SearchUser delegate;
    private final StreamService streamService;

    @Inject
    public InvestigationEventsSearchUser(@Assisted SearchUser delegate,
                                         PermittedStreams permittedStreams,
                                         Map<String, ViewResolver> viewResolvers,
                                         StreamService streamService) {
        // Both permission-check arguments forward to the delegate, so this user grants exactly
        // what the wrapped one grants.
        super(delegate.getUser(), delegate::isPermitted, delegate::isPermitted, permittedStreams, viewResolvers);
        this.delegate = delegate;
        this.streamService = streamService;
    }

    @Override
    public boolean canReadStream(String streamId) {
        // this fixed stream id is always readable
        return "000000000000000000000002".equals(streamId) || super.canReadStream(streamId);
    }

    public Set<String> forbiddenSourceStreams() {
        // Holding the general streams:read permission short-circuits to an empty set and skips the
        // scan over all stream ids.
        if (delegate.isPermitted("streams:read")) {
            return Collections.emptySet();
        } else {
            /*
                This implementation checks every stream one by one.

                 we must close the stream otherwise the mongo cursor wrapped with it won't get closed
             */
            try (Stream<String> stream = streamService.streamAllIds()) {
                // Checks go to delegate.canReadStream, not this class's override, so the fixed id
                // allowed above is not exempt here.
                return stream.filter(streamId -> !delegate.canReadStream(streamId))
                        .collect(Collectors.toSet());
            }
        }
    }

    public String buildSourceStreamExclusionFilter() {
        final Set<String> forbidden = forbiddenSourceStreams();
        if (forbidden.isEmpty()) {
            return "";
        } else {
            // For forbidden ids {a, b} this yields NOT source_streams:(a OR b); the id order
            // follows set iteration and is unspecified.
            return "NOT source_streams:(" + String.join(" OR ", forbidden) + ")";
        }
    }


    public interface Factory {
        InvestigationEventsSearchUser create(SearchUser searchUser);
    }
}
