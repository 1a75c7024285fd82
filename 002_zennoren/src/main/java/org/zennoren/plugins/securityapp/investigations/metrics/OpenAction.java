/*
 * Action metric for opening an investigation; "open" serves both as the action field and as the
 * metric name used in recorded-name checks.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;

public class OpenAction extends ActionMetric {
    public static final String ACTION = "open";

    public OpenAction(InvestigationListItem investigation) {
        super(investigation, ACTION);
    }

    @Override
    public String metricName() {
        return ACTION;
    }
}
