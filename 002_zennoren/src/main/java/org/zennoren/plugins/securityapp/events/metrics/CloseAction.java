package org.zennoren.plugins.securityapp.events.metrics;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * A security event was closed (closed or false positive). Carries the minutes it was open.
 */
public class CloseAction extends SecurityEventMetric {
    public static final String ACTION = "close";
    public static final String FIELD_TIME_TO_RESOLVE = "time_to_resolve";

    public CloseAction(SecurityEvent event) {
        super(event, ACTION);
        if (event.openedAt() != null) {
            final DateTime closedAt = event.closedAt() != null ? event.closedAt() : DateTime.now(DateTimeZone.UTC);
            fields.put(FIELD_TIME_TO_RESOLVE, new Duration(event.openedAt(), closedAt).toStandardMinutes().getMinutes());
        }
    }

    @Override
    public String metricName() {
        // Also the recorded-metric key, so a close is indexed only once per security event.
        return ACTION;
    }
}
