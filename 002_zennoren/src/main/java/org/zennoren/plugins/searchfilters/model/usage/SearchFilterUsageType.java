/*
 * Kinds of search filter users, each mapped to a view type or to null.
 */
package org.zennoren.plugins.searchfilters.model.usage;

import org.zennoren.plugins.views.search.views.ViewDTO;

public enum SearchFilterUsageType {
    SEARCH(ViewDTO.Type.SEARCH),
    DASHBOARD(ViewDTO.Type.DASHBOARD),
    /**
     * A widget reports the DASHBOARD view type, the same as a whole dashboard.
     */
    DASHBOARD_WIDGET(ViewDTO.Type.DASHBOARD),
    /**
     * These kinds have no view type, so asViewType and asViewLike().type() return null.
     */
    EVENT_DEFINITION(null),
    SIGMA_RULE(null);

    private final ViewDTO.Type viewType;

    SearchFilterUsageType(final ViewDTO.Type viewType) {
        this.viewType = viewType;
    }

    public ViewDTO.Type asViewType() {
        return viewType;
    }
}
