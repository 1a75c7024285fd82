package org.zennoren.plugins.securityapp.events.searchtype;

import java.util.Set;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.views.search.searchtypes.events.EventList;

/**
 * The columns that an event list of security events adds to the events: the fields that only the
 * stored security event holds (its status, owner and times), so the search server cannot filter
 * on them and the security event service has to.
 */
public final class SecurityEventAugmentation {
    public static final Set<String> EXTENDED_COLUMNS = Set.of(
            SecurityEvent.FIELD_STATUS,
            SecurityEvent.FIELD_OWNER,
            SecurityEvent.FIELD_OPENED_AT,
            SecurityEvent.FIELD_CLOSED_AT,
            SecurityEvent.FIELD_UPDATED_AT);

    private SecurityEventAugmentation() {
    }

    /**
     * True when the event list filters on one of the extended columns.
     */
    public static boolean usesExtendedCapabilities(EventList eventList) {
        return eventList.attributes().stream().anyMatch(filter -> EXTENDED_COLUMNS.contains(filter.field()));
    }
}
