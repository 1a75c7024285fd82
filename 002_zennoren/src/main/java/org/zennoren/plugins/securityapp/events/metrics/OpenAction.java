package org.zennoren.plugins.securityapp.events.metrics;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * A security event was opened. Carries the minutes from the event's own timestamp to the opening.
 */
public class OpenAction extends SecurityEventMetric {
    public static final String ACTION = "open";
    public static final String FIELD_TIME_TO_DETECT = "time_to_detect";

    public OpenAction(SecurityEvent event, DateTime eventTimestamp) {
        super(event, ACTION);
        if (eventTimestamp != null && event.openedAt() != null) {
            fields.put(FIELD_TIME_TO_DETECT, new Duration(eventTimestamp, event.openedAt()).toStandardMinutes().getMinutes());
        }
    }

    @Override
    public String metricName() {
        // Also the recorded-metric key, so an open is indexed only once per security event.
        return ACTION;
    }
}
