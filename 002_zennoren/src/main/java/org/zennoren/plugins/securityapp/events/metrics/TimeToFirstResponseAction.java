package org.zennoren.plugins.securityapp.events.metrics;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The first change of a security event's status. Carries the minutes from its opening to now, so
 * it is built at the moment of that first response.
 */
public class TimeToFirstResponseAction extends SecurityEventMetric {
    public static final String FIELD = "time_to_first_response";

    public TimeToFirstResponseAction(SecurityEvent event) {
        super(event, FIELD);
        if (event.openedAt() != null) {
            fields.put(FIELD, new Duration(event.openedAt(), DateTime.now(DateTimeZone.UTC)).toStandardMinutes().getMinutes());
        }
    }

    @Override
    public String metricName() {
        return FIELD;
    }
}
