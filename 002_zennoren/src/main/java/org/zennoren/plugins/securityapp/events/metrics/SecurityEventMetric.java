/*
 * Base metric for a security event: the constructor passes the event id and the security event
 * entity type to the parent, then fills the shared fields and the action from the event.
 */
package org.zennoren.plugins.securityapp.events.metrics;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetric;

/**
 * Holds the fields shared by every security event metric: owner, status and event definition.
 */
public abstract class SecurityEventMetric extends SecurityAppMetric {
    public static final String FIELD_OWNER = "owner";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";

    public SecurityEventMetric(SecurityEvent event, String action) {
        super(event.id(), EntityType.SECURITY_EVENT);
        // A blank or whitespace-only owner is stored as null, so a missing owner and an empty
        // owner read the same.
        fields.put(FIELD_OWNER, StringUtils.trimToNull(event.owner()));
        // The status enum name is lower-cased with Locale.US, so the stored text does not change
        // with the default locale. A null status stays null.
        fields.put(FIELD_STATUS, event.status() == null ? null : event.status().name().toLowerCase(Locale.US));
        fields.put(FIELD_EVENT_DEFINITION_ID, event.event() == null ? null : event.event().eventDefinitionId());
        fields.put("type", "action");
        fields.put("action", action);
    }
}
