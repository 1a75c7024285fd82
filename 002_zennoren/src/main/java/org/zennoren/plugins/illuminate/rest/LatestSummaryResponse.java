/*
 * Reply giving cached and current versions plus new-pack and updated-pack flags.
 */
package org.zennoren.plugins.illuminate.rest;

public record LatestSummaryResponse(
    String cachedVersion,
    String currentVersion,
    boolean newPacksAvailable,
    boolean updatedPacksAvailable
) {}
