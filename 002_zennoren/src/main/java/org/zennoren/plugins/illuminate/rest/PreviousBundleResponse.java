package org.zennoren.plugins.illuminate.rest;

/**
 * Serialized as an object with a single "version" field.
 */
public record PreviousBundleResponse (
        String version
) {
}
