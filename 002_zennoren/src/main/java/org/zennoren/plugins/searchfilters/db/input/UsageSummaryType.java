/*
 * Kinds of entity for which a search filter's usages can be requested.
 */
package org.zennoren.plugins.searchfilters.db.input;

public enum UsageSummaryType {
    VIEWS,
    DASHBOARD_WIDGETS,
    EVENT_DEFINITIONS,
    SIGMA_RULES
}
