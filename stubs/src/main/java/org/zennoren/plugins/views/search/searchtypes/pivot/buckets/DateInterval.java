// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot.buckets;

import java.math.BigDecimal;

/** A date histogram step: a quantity of a unit (ms, s, m, h, d, w, M). */
public record DateInterval(BigDecimal quantity, String unit) {
    public BigDecimal getQuantity() {
        return quantity;
    }

    public String getUnit() {
        return unit;
    }
}
