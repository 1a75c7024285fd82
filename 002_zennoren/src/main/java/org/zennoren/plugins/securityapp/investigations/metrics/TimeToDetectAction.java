/*
 * Action metric holding the whole minutes between the earliest log time passed in and the
 * investigation's creation, never below zero.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class TimeToDetectAction extends ActionMetric {
    public static final String FIELD = "time_to_detect";

    public TimeToDetectAction(InvestigationListItem investigation, DateTime earliestLogTime) {
        super(investigation, FIELD);

        // Creation at 12:00 with a log from 11:20 gives 40; a log dated after creation gives a
        // negative duration that the clamp turns into 0.
        int timeToDetect = new Duration(earliestLogTime, investigation.createdAt()).toStandardMinutes().getMinutes();
        fields.put(FIELD, Math.max(timeToDetect, 0));
    }

    @Override
    public String metricName() {
        return FIELD;
    }
}
