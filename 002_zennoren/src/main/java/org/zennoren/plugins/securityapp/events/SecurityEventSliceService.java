/*
 * Maps the requested column to an allowed search field and decides from the field's DB name
 * whether it lives in the nested event document. It then collects the streams the user may read
 * and asks the DB service for counted slices. For status slices with include_all, any statuses
 * that are missing are appended with a count of 0, so the list covers each Status value.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventsSlicesRequest;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.rest.resources.entities.Slice;
import org.graylog2.rest.resources.entities.Slices;
import org.graylog2.search.SearchQueryField;

import static org.zennoren.plugins.securityapp.events.model.DBSecurityEventService.NESTED_EVENT_PREFIX;

/**
 * Counts the security events matching a search per value of one column (status, owner, event
 * definition...), over the streams the user may read.
 */
public class SecurityEventSliceService {
    /**
     * Used for every slice, both those counted in the database and the zero-count status fills.
     */
    private static final String DEFAULT_SLICE_TYPE = "string";

    private final DBSecurityEventService dbEventService;

    @Inject
    public SecurityEventSliceService(DBSecurityEventService dbEventService) {
        this.dbEventService = dbEventService;
    }

    /**
     * Only columns the security event search knows can be sliced. With include_all, a status slice
     * lists every status, those without events with a count of 0.
     */
    public Slices slices(SecurityEventsSlicesRequest request, Subject subject, SearchUser searchUser) {
        // ALLOWED_FIELDS is keyed by column name, so an unknown column gives null here and is
        // turned into a 400 response.
        final SearchQueryField field = DBSecurityEventService.ALLOWED_FIELDS.get(request.sliceColumn());
        if (field == null) {
            throw new BadRequestException("Cannot slice security events by <" + request.sliceColumn() + ">");
        }
        // Tells the DB query that the column sits under the nested event prefix rather than on the
        // security event itself.
        final boolean eventColumn = field.getDbField().startsWith(NESTED_EVENT_PREFIX);
        final Set<String> streams = searchUser.streams().loadAllStreams();
        // Copied into a mutable ArrayList so zero-count status slices can be appended below.
        final List<Slice> slices = new ArrayList<>(dbEventService.findSlicesByColumnInMongoDB(request.query(), request.timerange(),
                request.timezone(), streams, request.sliceColumn(), DEFAULT_SLICE_TYPE, eventColumn, searchUser));

        if (request.includeAll() && "status".equals(request.sliceColumn())) {
            // Slice values are compared with Status.name(); for example, if only one status has
            // events, the others are appended after it in enum order with a count of 0.
            final Set<String> present = slices.stream().map(Slice::value).collect(Collectors.toSet());
            for (SecurityEvent.Status status : SecurityEvent.Status.values()) {
                if (!present.contains(status.name())) {
                    slices.add(new Slice(status.name(), 0, Map.of("type", DEFAULT_SLICE_TYPE)));
                }
            }
        }
        return new Slices(slices);
    }
}
