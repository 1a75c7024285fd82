/*
 * Base for one-off investigation events: sets type to "action" and stores the given action name
 * beside the shared investigation fields.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;

public abstract class ActionMetric extends InvestigationMetric {
    public ActionMetric(InvestigationListItem investigation, String action) {
        super(investigation);
        fields.put("type", "action");
        fields.put("action", action);
    }
}
