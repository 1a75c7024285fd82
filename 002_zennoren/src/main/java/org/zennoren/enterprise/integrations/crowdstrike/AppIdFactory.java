package org.zennoren.enterprise.integrations.crowdstrike;

import java.util.UUID;

import org.zennoren.enterprise.integrations.crowdstrike.external.model.CrowdStrikeEndpoints;

/**
 * Makes the app id an input's stream connections are opened under. Each input needs its own, so
 * two inputs on the same credentials do not take over each other's streams.
 */
public final class AppIdFactory {
    private AppIdFactory() {
    }

    public static String create() {
        return CrowdStrikeEndpoints.APP_ID + "-" + UUID.randomUUID().toString().substring(0, 8);
    }
}
