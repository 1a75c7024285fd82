package org.zennoren.plugins.illuminate.rest;

import java.util.Set;

/**
 * camelCase JSON keys. A set missing from the body is null.
 */
public record PacksRequest(
    Set<String> processingPackIds,
    Set<String> spotlightPackIds
) {}
