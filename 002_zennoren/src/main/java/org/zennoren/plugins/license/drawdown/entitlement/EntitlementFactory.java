/*
 * Builds a traffic entitlement: the byte volume as decimal text, with unit "bytes".
 */
package org.zennoren.plugins.license.drawdown.entitlement;

import org.zennoren.plugins.license.api.claims.Entitlement;

public class EntitlementFactory {
    public static Entitlement createTrafficEntitlement(long volumeBytes) {
        return new Entitlement("traffic", String.valueOf(volumeBytes), "bytes");
    }
}
