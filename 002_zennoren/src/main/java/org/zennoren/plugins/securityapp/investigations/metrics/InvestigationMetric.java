/*
 * Shared base for investigation metrics. The constructor keys the metric by investigation id and
 * copies priority, normalised status and assignee into the inherited fields map. setAssignedTo
 * later replaces the assignee with a resolved name and id.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetric;

public abstract class InvestigationMetric extends SecurityAppMetric {
    public static final String FIELD_ASSIGNED_TO_ID = "assigned_to_id";
    public static final String FIELD_ASSIGNED_TO = "assigned_to";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_PRIORITY = "priority";

    public InvestigationMetric(InvestigationListItem investigation) {
        super(investigation.id(), EntityType.INVESTIGATION);
        fields.put(FIELD_PRIORITY, investigation.priority());
        // Status is lowercased with a fixed locale and a blank value becomes null, so " Open " is
        // stored as "open"; a null status stays null.
        fields.put(FIELD_STATUS, StringUtils.trimToNull(StringUtils.lowerCase(investigation.status(), Locale.US)));
        fields.put(FIELD_ASSIGNED_TO, StringUtils.trimToNull(investigation.assignedTo()));
    }

    public String getAssignedTo() {
        return (String)fields.get(FIELD_ASSIGNED_TO);
    }

    /**
     * Overwrites both assignee fields and returns this same object for chaining; blank values are
     * stored as null.
     */
    public InvestigationMetric setAssignedTo(String assignedTo, String assignedToId) {
        fields.put(FIELD_ASSIGNED_TO, StringUtils.trimToNull(assignedTo));
        fields.put(FIELD_ASSIGNED_TO_ID, StringUtils.trimToNull(assignedToId));

        return this;
    }
}
