/*
 * Action metric built when an investigation is closed, holding as time_to_resolve the whole
 * minutes from creation to construction time in UTC.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class TimeToResolveAction extends ActionMetric {
    public static final String FIELD = "time_to_resolve";

    public TimeToResolveAction(InvestigationListItem investigation) {
        super(investigation, FIELD);

        // Truncated and not clamped; creation at 08:00 and closing at 11:15:30 give 195.
        int timeToResolve = new Duration(investigation.createdAt(), DateTime.now(DateTimeZone.UTC)).toStandardMinutes().getMinutes();
        fields.put(FIELD, timeToResolve);
    }

    @Override
    public String metricName() {
        return FIELD;
    }
}
