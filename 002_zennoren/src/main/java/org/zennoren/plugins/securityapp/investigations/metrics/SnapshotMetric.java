/*
 * Point-in-time metric of an investigation's priority, status and assignee, typed "snapshot"
 * instead of "action"; handleSnapshotMetrics builds one per investigation.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;

public class SnapshotMetric extends InvestigationMetric {
    private static final String TYPE = "snapshot";
    public SnapshotMetric(InvestigationListItem investigation) {
        super(investigation);
        fields.put("type", TYPE);
    }

    @Override
    public String metricName() {
        return TYPE;
    }
}
