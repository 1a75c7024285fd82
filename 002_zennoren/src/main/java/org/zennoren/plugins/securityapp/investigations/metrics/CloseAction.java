/*
 * Action metric for closing an investigation; "close" is both its action field and the metric name
 * that recordMetric checks and marks per investigation.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;

public class CloseAction extends ActionMetric {
    public static final String ACTION = "close";

    public CloseAction(InvestigationListItem investigation) {
        super(investigation, ACTION);
    }

    @Override
    public String metricName() {
        return ACTION;
    }
}
