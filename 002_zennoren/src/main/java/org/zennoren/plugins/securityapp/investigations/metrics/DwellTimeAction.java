/*
 * Action metric recording dwell_time, the whole minutes from the given earliest log time to the
 * investigation's creation, with negative results clamped to zero.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class DwellTimeAction extends ActionMetric {
    public static final String FIELD = "dwell_time";
    public DwellTimeAction(InvestigationListItem investigation, DateTime earliestLogTime) {
        super(investigation, FIELD);

        // Example: a log at 09:00 and creation at 10:30:45 give 90, since minutes are truncated; a
        // log time after creation gives a negative duration that max turns into 0.
        int dwellTime = new Duration(earliestLogTime, investigation.createdAt()).toStandardMinutes().getMinutes();
        fields.put(FIELD, Math.max(dwellTime, 0));
    }

    @Override
    public String metricName() {
        return FIELD;
    }
}
