/*
 * Action metric whose value is the whole minutes from the investigation's creation until the
 * moment this object is constructed, measured against the current UTC time.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class TimeToFirstResponseAction extends ActionMetric {
    public static final String FIELD = "time_to_first_response";

    public TimeToFirstResponseAction(InvestigationListItem investigation) {
        super(investigation, FIELD);

        // Not clamped, so a creation time later than now yields a negative count; creation at
        // 10:00 and construction at 10:07:59 give 7.
        int timeToFirstResponse = new Duration(investigation.createdAt(), DateTime.now(DateTimeZone.UTC))
                .toStandardMinutes().getMinutes();
        fields.put(FIELD, timeToFirstResponse);
    }

    @Override
    public String metricName() {
        return FIELD;
    }
}
